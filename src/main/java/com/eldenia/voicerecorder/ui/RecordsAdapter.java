/*
 * Backs a list of recordings held in a private copy, drawing each row's name, subtitle, file size
 * and localized date, and driving the shared MainActivity.playback from per-row play, stop and
 * pause buttons. The selectedRecord field marks the row that owns playback. Each button handler
 * changes playback or the selection and then calls notifyDataSetChanged, so getView redraws every
 * row's controls from that state. Tapping a row's rename area opens a four-item menu to share,
 * rename, delete or open the file; rename and delete act both on disk and on the Recording object.
 */
package com.eldenia.voicerecorder.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eldenia.voicerecorder.R;
import com.eldenia.voicerecorder.storage.StoragePaths;
import com.eldenia.voicerecorder.activity.MainActivity;
import com.eldenia.voicerecorder.model.Recording;
import com.eldenia.voicerecorder.utils.AppSettings;
import com.eldenia.voicerecorder.utils.FileUtils;
import com.eldenia.voicerecorder.utils.LoadRecordingsTask;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class RecordsAdapter extends BaseAdapter {
    private Activity activity;
    /**
     * Own copy of the recordings: setRecords refills it and the delete dialog removes from it,
     * without touching the list the caller passed in.
     */
    private List<Recording> records = new LinkedList<>();
    private RelativeLayout playerContainer;

    /**
     * The recording whose row may show stop and pause. It is set by the play button and cleared by
     * the playback completion callback or by a failed start. Rows match it through equals.
     */
    private Recording selectedRecord;

    public RecordsAdapter(Activity activity, RelativeLayout playerContainer){
        super();
        this.activity = activity;
        this.playerContainer = playerContainer;
    }

    /**
     * Clears and refills the copy element by element, then redraws; a null list throws
     * NullPointerException in the loop after the copy has already been cleared.
     */
    public void setRecords(List<Recording> records){
        this.records.clear();
        for (Recording record : records){
            this.records.add(record);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return getRecord(position);
    }

    public Recording getRecord(int position){
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not stay with a recording when the list is
        // refilled or an item is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // A recycled row is reused as is and only a null one is inflated, with attachToRoot false
        // because the list adds the view itself; every widget below is therefore rewritten on each
        // call.
        if(view==null){
            LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.record, parent, false);
        }

        Button playButton = (Button) view.findViewById(R.id.play_button);
        Button stopButton = (Button) view.findViewById(R.id.stop_button);
        Button pauseButton = (Button) view.findViewById(R.id.pause_button);
        RelativeLayout renameLayout = (RelativeLayout) view.findViewById(R.id.rename_layout);
        TextView name = (TextView) view.findViewById(R.id.record_name);
        TextView duration = (TextView) view.findViewById(R.id.record_duration);
        TextView fileSize = (TextView) view.findViewById(R.id.file_size);
        TextView dateTextView = (TextView) view.findViewById(R.id.recording_date);

        final Recording recording = records.get(position);
        name.setText(recording.getName());
        duration.setText(recording.getSubtitle());

        File recordFile = new File(recording.getPath());
        // Size is filled in only when the file exists; otherwise it is cleared, so a recycled row
        // shows no size from before.
        if (recordFile.exists()) {
            long size = recordFile.length();
            fileSize.setText(Formatter.formatShortFileSize(activity, size));
        } else {
            fileSize.setText("");
        }

        // A language string the Locale constructor rejects, such as null (which throws
        // NullPointerException), falls back to the device default locale.
        Locale language;
        try{
            language = new Locale(AppSettings.language);
        }catch (Exception e){
            language = Locale.getDefault();
        }

        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, language);

        Date date = recording.getDate();
        // With no date, the date text is cleared, so a recycled row shows no other recording's
        // date.
        if (date != null)
            dateTextView.setText(dateFormat.format(date));
        else
            dateTextView.setText("");

        // Only the selected row can show stop and pause, and only while playback reports playing
        // or paused; every other row, and the selected one once playback is idle, shows just the
        // play button.
        if (selectedRecord != null && selectedRecord.equals(recording)){
            if (MainActivity.playback.isPlaying() || MainActivity.playback.isPaused()){
                showActiveControls(playButton, stopButton, pauseButton);
            }else{
                showIdleControls(playButton, stopButton, pauseButton);
            }
            // While paused, the pause button blinks: a looping animation swaps empty_button and
            // pause_button every 350 ms, a 700 ms cycle. Otherwise the plain resource is set,
            // which also replaces an animation left on a recycled row.
            if (MainActivity.playback.isPaused()){
                AnimationDrawable animation = new AnimationDrawable();
                animation.addFrame(activity.getResources().getDrawable(R.drawable.empty_button), 350);
                animation.addFrame(activity.getResources().getDrawable(R.drawable.pause_button), 350);
                animation.setOneShot(false);
                pauseButton.setBackgroundDrawable(animation);
                animation.start();
            }else{
                pauseButton.setBackgroundResource(R.drawable.pause_button);
            }
        }else{
            showIdleControls(playButton, stopButton, pauseButton);
        }

        // The tag carries the recording, so the listener reads it from the clicked view rather
        // than from the position.
        renameLayout.setTag(recording);
        renameLayout.setOnClickListener(v -> {
            Recording record = (Recording) v.getTag();
            showRecordOptions(activity, record);
        });

        // Selecting first matters, since playSelectedRecord does nothing while selectedRecord is
        // null.
        playButton.setOnClickListener(v -> {
            selectedRecord = recording;
            playSelectedRecord();
            notifyDataSetChanged();
        });

        // Stop leaves selectedRecord set, so this row keeps being checked against playback state
        // and shows the play button once playback reports neither playing nor paused.
        stopButton.setOnClickListener(v -> {
            MainActivity.playback.stop();
            notifyDataSetChanged();
        });

        // The redraw after toggling starts or stops the blinking pause animation on the selected
        // row.
        pauseButton.setOnClickListener(v -> {
            MainActivity.playback.togglePause();
            notifyDataSetChanged();
        });

        return view;
    }

    private void showIdleControls(Button playButton, Button stopButton, Button pauseButton){
        playButton.setVisibility(View.VISIBLE);
        stopButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.GONE);
    }

    private void showActiveControls(Button playButton, Button stopButton, Button pauseButton){
        playButton.setVisibility(View.GONE);
        stopButton.setVisibility(View.VISIBLE);
        pauseButton.setVisibility(View.VISIBLE);
    }

    /**
     * Starts playback of the selected file. The completion callback clears the selection, so the
     * row goes back to the play button when the track ends. A file that can't be played clears
     * it at once, with a toast.
     */
    private void playSelectedRecord(){
        if (selectedRecord != null) {
            try {
                notifyDataSetChanged();
                if (!MainActivity.playback.play(playerContainer, selectedRecord.getPath(), mp -> {
                    selectedRecord = null;
                    notifyDataSetChanged();
                })) {
                    selectedRecord = null;
                    Toast.makeText(activity, R.string.record_was_removed, Toast.LENGTH_SHORT).show();
                    notifyDataSetChanged();
                }
            } catch (IllegalArgumentException | SecurityException | IllegalStateException e) {
                e.printStackTrace();
                selectedRecord = null;
                Toast.makeText(activity, R.string.record_was_removed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Each of : \ / * ? | < > is replaced with an underscore, and other characters, dots included,
     * are kept; for example "a/b:c?" becomes "a_b_c_".
     */
    public static String sanitizeFileName(String input) {
        return input.replaceAll("[:\\\\/*?|<>]", "_");
    }

    private void showRecordOptions(final Activity activity, final Recording recording){
        android.support.v7.app.b.a_2 builder = new android.support.v7.app.b.a_2(activity);

        builder.a(recording.getName());

        Resources res = activity.getResources();

        // The four labels are in the same order the onClick branches test which: 0 share, 1
        // rename, 2 delete, 3 open with. Reordering one means reordering the other.
        builder.a(new String[]{res.getString(R.string.share_send_record_action), res.getString(R.string.rename_record_action), res.getString(R.string.delete_record_action), res.getString(R.string.open_record_with_action)}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0){
                    // Playback is stopped before the file goes to another app. The query guards
                    // startActivity, which throws ActivityNotFoundException when no activity
                    // matches; here the user sees a toast instead.
                    MainActivity.playback.stop();
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("audio/mp3");
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(recording.getPath())));
                    if (activity.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                        activity.startActivity(intent);
                    }else{
                        Toast.makeText(activity, R.string.no_apps_to_handle_mp3_files, Toast.LENGTH_SHORT).show();
                    }
                }else if (which == 1){
                    showRenameDialog(activity, recording);
                }else if (which == 2){
                    showDeleteDialog(activity, recording);
                }else if (which == 3){
                    // Same pattern as sharing, but with ACTION_VIEW, the file as data and a read
                    // grant flag, checked through FileUtils.isIntentResolvable.
                    MainActivity.playback.stop();
                    Intent intent = new Intent();
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(new File(recording.getPath())), "audio/mp3");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    if (FileUtils.isIntentResolvable(activity, intent)) {
                        activity.startActivity(intent);
                    }else{
                        Toast.makeText(activity, R.string.no_apps_to_handle_mp3_files, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        android.support.v7.app.b dialog = builder.b();

        // A finishing activity gets no dialog, so a menu tap that lands during shutdown does
        // nothing.
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    private void showRenameDialog(final Activity activity, final Recording recording){
        RelativeLayout layout = new RelativeLayout(activity);
        final EditText input = new EditText(activity);
        input.setSingleLine();
        input.setText(recording.getName());

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Converts 20 dp to pixels from the horizontal physical dpi over the 160 dpi baseline. At
        // an xdpi of 320 that gives 320/160*20 = 40 px of margin on each side, with the float
        // truncated to int.
        int px20dp = (int) (activity.getResources().getDisplayMetrics().xdpi/ DisplayMetrics.DENSITY_DEFAULT * 20);
        layoutParams.setMargins(px20dp, 0, px20dp, 0);
        input.setLayoutParams(layoutParams);

        layout.addView(input);

        android.support.v7.app.b dialog = new android.support.v7.app.b.a_2(activity, R.style.AppCompatAlertDialogStyle)
                .a(activity.getString(R.string.edit_record_dialog_title))
                .b(activity.getString(R.string.edit_record_dialog_message))
                .b(layout)
                .a(activity.getString(R.string.rename_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The text is trimmed, then sanitized, so "  a/b " becomes "a_b"; an empty
                        // result or the unchanged name does nothing. Playback is stopped before
                        // the file is moved, and a new LoadRecordingsTask is run afterwards.
                        String newName = sanitizeFileName(input.getText().toString().trim());
                        if (newName.length() > 0 && !newName.equals(recording.getName())) {
                            MainActivity.playback.stop();
                            renameRecord(recording, newName);
                            new LoadRecordingsTask().execute();
                        }
                    }
                })
                .b(activity.getString(R.string.cancel_button), null)
                .b();

        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    private void showDeleteDialog(final Activity activity, final Recording recording){
        android.support.v7.app.b dialog = new android.support.v7.app.b.a_2(activity, R.style.AppCompatAlertDialogStyle)
                .a(activity.getString(R.string.delete_record_dialog_title))
                .b(activity.getString(R.string.delete_record_dialog_message) + " \"" + recording.getName() + "\"?")
                .a(activity.getString(R.string.yes_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The item leaves the list before any check, so the row goes away even
                        // though the file is removed only after playback is stopped.
                        records.remove(recording);

                        // Playback is stopped when it belongs to this recording: either it is the
                        // selected row and playback is playing or paused, or it is the file named
                        // by RecordingFragment.currentFileName while playing.
                        if (selectedRecord != null && selectedRecord.equals(recording)){
                            if (MainActivity.playback.isPlaying() || MainActivity.playback.isPaused())
                                MainActivity.playback.stop();
                        }

                        if ((recording.getName() + ".mp3").equals(RecordingFragment.currentFileName))
                            if (MainActivity.playback.isPlaying())
                                MainActivity.playback.stop();
                        deleteRecordFile(recording);
                        notifyDataSetChanged();
                    }
                })
                .b(activity.getString(R.string.no_button), null)
                .b();

        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    private void deleteRecordFile(Recording record){
        File recordFile = new File(record.getPath());
        if (recordFile.exists()){
            recordFile.delete();
        }
    }

    private void renameRecord(Recording record, String name){
        File recordFile = new File(record.getPath());
        int copyNum = 1;
        // Tries the bare name first and then suffix 2, 3 and so on, stopping at the first free
        // one. With "memo.mp3" and "memo (2).mp3" already present, the result is "memo (3).mp3".
        while(!tryRename(copyNum, recordFile, record, name)){
            copyNum++;
        }
    }

    // Returns false when the target name (with " (n)" suffix for n > 1) is already taken.
    private boolean tryRename(int copyNum, File recordFile, Recording record, String name){
        // The free-name test is done in StoragePaths.recordsDir, and the file is moved there.
        File producedFile = new File(new File(StoragePaths.recordsDir), name + (copyNum == 1 ? "" : " (" + copyNum + ")") + ".mp3");
        if (producedFile.exists()){
            return false;
        }
        String oldPath = record.getPath();
        String oldName = record.getName();
        oldName += ".mp3";

        // Assumes the path ends with the current name plus ".mp3" and cuts that off to keep the
        // directory. "/d/memo.mp3" minus "memo.mp3" leaves "/d/"; with name "talk" and copyNum 2
        // the new path is "/d/talk (2).mp3".
        String newPath = oldPath.substring(0, oldPath.length() - oldName.length());
        newPath += name + (copyNum == 1 ? "" : " (" + copyNum + ")") + ".mp3";

        // The Recording is updated in memory before renameTo moves the file, and this same object
        // is what the list row displays.
        record.setPath(newPath);
        record.setName(name + (copyNum == 1 ? "" : " (" + copyNum + ")"));
        recordFile.renameTo(producedFile);

        return true;
    }
}
