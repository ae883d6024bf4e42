/*
 * Builds the records list off the main thread. doInBackground turns each .mp3 from FileUtils into
 * a Recording with its name, path, duration text and modification date, then sorts the list.
 * onPostExecute runs on the main thread and hands the list to the records page's adapter, dropping
 * it when that page has no adapter yet.
 */
package com.eldenia.voicerecorder.utils;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import com.eldenia.voicerecorder.model.Recording;
import com.eldenia.voicerecorder.ui.RecordsFragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Reads the records folder in the background and hands the sorted list to the records page.
 */
public class LoadRecordingsTask extends AsyncTask<Void, Void, List<Recording>> {

    @Override
    protected List<Recording> doInBackground(Void... params) {
        List<Recording> recordings = new ArrayList<>();
        for (File file : FileUtils.listRecordings()) {
            // listRecordings returns only names ending in ".mp3", so cutting four characters
            // leaves the name: "Memo 3.mp3" gives "Memo 3". Durations are truncated, so 65999 ms
            // shows as 01:05.
            String name = file.getName().substring(0, file.getName().length() - ".mp3".length());
            recordings.add(new Recording(name, file.getAbsolutePath(),
                    FileUtils.formatDuration(readDurationMillis(file) / 1000), new Date(file.lastModified())));
        }
        // "name" sorts A to Z ignoring case; any other value puts the newest file first.
        if ("name".equals(AppSettings.recordsSorting)) {
            Collections.sort(recordings, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        } else {
            Collections.sort(recordings, Comparator.comparing(Recording::getDate).reversed());
        }
        return recordings;
    }

    /**
     * 0 when the file can't be read as audio.
     */
    private static long readDurationMillis(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                CrashReporter.logException(e);
            }
        }
    }

    @Override
    protected void onPostExecute(List<Recording> recordings) {
        if (RecordsFragment.recordsAdapter != null) {
            RecordsFragment.recordsAdapter.setRecords(recordings);
        }
    }
}
