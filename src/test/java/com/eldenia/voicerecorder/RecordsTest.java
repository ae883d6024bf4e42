/*
 * Exercises the recordings page over two prepared files, "a older" of 5 s and "b newer" of 65 s,
 * made with distinct dates before each test's launch and opened on page 1. The helpers idle the
 * main looper before reading the list, so rows reflect the latest adapter state, and reach row
 * actions through the menu opened from a row's rename area, whose items are picked by position: 0
 * share, 1 rename, 2 delete, 3 open.
 */
package com.eldenia.voicerecorder;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.eldenia.voicerecorder.activity.MainActivity;
import com.eldenia.voicerecorder.storage.StoragePaths;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecordsTest extends AppTest {
    private File older;
    private File newer;

    @Before
    public void addRecordings() throws IOException {
        older = Host.addRecording("a older", 5000, 1600000000000L);
        // Both files exist and are known to the player before launch, so the page lists them with
        // their lengths from the start.
        newer = Host.addRecording("b newer", 65000, 1700000000000L);
        launch();
        showPage(1);
    }

    private View row(int index) {
        // Idling first lets posted list updates run, so getChildAt sees the current rows.
        idle();
        return ((ListView) activity.findViewById(R.id.records_list)).getChildAt(index);
    }

    private int rows() {
        idle();
        return ((ListView) activity.findViewById(R.id.records_list)).getAdapter().getCount();
    }

    private String rowText(int index, int id) {
        return ((TextView) row(index).findViewById(id)).getText().toString();
    }

    private boolean rowShows(int index, int id) {
        return row(index).findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void tapRow(int index, int id) {
        row(index).findViewById(id).performClick();
        idle();
    }

    private AlertDialog option(int index, int option) {
        tapRow(index, R.id.rename_layout);
        // Items are clicked by position, so the numbers passed to option depend on the menu's
        // order.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void rename(int index, String name) {
        AlertDialog dialog = option(index, 1);
        ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void listsRecordingsNewestFirstOrByName() {
        assertEquals(2, rows());
        assertEquals("b newer", rowText(0, R.id.record_name));
        // 65000 ms is 65 s, shown as 01:05.
        assertEquals("01:05", rowText(0, R.id.record_duration));
        assertEquals(Formatter.formatShortFileSize(activity, newer.length()), rowText(0, R.id.file_size));
        assertEquals(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, new Locale("en"))
                .format(new Date(newer.lastModified())), rowText(0, R.id.recording_date));
        assertEquals("a older", rowText(1, R.id.record_name));
        assertEquals("00:05", rowText(1, R.id.record_duration));

        // Sort choice 1 orders by name, so the older file now comes first.
        choose("recordsSorting", 1);
        assertEquals("a older", rowText(0, R.id.record_name));
        assertEquals("b newer", rowText(1, R.id.record_name));
    }

    @Test
    public void playsPausesAndStopsFromItsRow() {
        tapRow(1, R.id.play_button);
        // Only the playing row swaps play for stop and pause; the other row keeps its play button.
        assertFalse(rowShows(1, R.id.play_button));
        assertTrue(rowShows(1, R.id.stop_button) && rowShows(1, R.id.pause_button));
        assertTrue(rowShows(0, R.id.play_button) && !rowShows(0, R.id.stop_button));
        assertTrue(shown(R.id.records_player));

        tapRow(1, R.id.pause_button);
        assertTrue(MainActivity.playback.isPaused());
        tapRow(1, R.id.pause_button);
        assertTrue(MainActivity.playback.isPlaying());
        tapRow(1, R.id.stop_button);
        assertTrue(rowShows(1, R.id.play_button));
        assertFalse(shown(R.id.records_player));

        tapRow(1, R.id.play_button);
        // 5100 ms passes the 5000 ms length of "a older", so playback completes and the row
        // returns to play.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(5100));
        assertTrue(rowShows(1, R.id.play_button) && !rowShows(1, R.id.pause_button));
        assertFalse(MainActivity.playback.isPlaying());
    }

    @Test
    public void sharesAndOpensWithAnAppThatHandlesMp3() throws Exception {
        option(0, 0);
        // With no app for audio, sharing is refused with a toast.
        assertTrue(toasted(R.string.no_apps_to_handle_mp3_files));

        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        ComponentName player = new ComponentName("org.example.player", "org.example.player.Main");
        packageManager.addActivityIfNotPresent(player);
        for (String action : new String[]{Intent.ACTION_SEND, Intent.ACTION_VIEW}) {
            IntentFilter filter = new IntentFilter(action);
            // The DEFAULT category is what lets the implicit SEND and VIEW intents resolve to this
            // activity.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataType("audio/*");
            packageManager.addIntentFilterForActivity(player, filter);
        }
        option(0, 0);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(Uri.fromFile(newer), shared.getParcelableExtra(Intent.EXTRA_STREAM));
        // Option 3 opens the file with a VIEW intent whose data is the file Uri.
        option(0, 3);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.fromFile(newer), opened.getData());
    }

    @Test
    public void renamesSanitizedAndAvoidsTakenNames() {
        // The slash is replaced by an underscore, and the old file is moved, not copied.
        rename(1, "a/b");
        assertTrue(new File(StoragePaths.recordsDir, "a_b.mp3").exists());
        assertFalse(older.exists());
        assertEquals("a_b", rowText(1, R.id.record_name));

        rename(1, "b newer");
        // A name already taken gets the suffix " (2)" and the existing file stays untouched.
        assertTrue(new File(StoragePaths.recordsDir, "b newer (2).mp3").exists());
        assertTrue(newer.exists());

        // A blank name leaves the recording as it was.
        rename(1, "   ");
        assertEquals("b newer (2)", rowText(1, R.id.record_name));
    }

    @Test
    public void deletesOnlyAfterYes() {
        // Option 2 asks before deleting; the negative answer leaves file and row in place.
        option(0, 2).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(2, rows());
        assertTrue(newer.exists());

        option(0, 2).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(1, rows());
        assertFalse(newer.exists());
        assertEquals("a older", rowText(0, R.id.record_name));
    }
}
