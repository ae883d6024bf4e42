package com.eldenia.voicerecorder.utils;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;

import com.eldenia.voicerecorder.storage.StoragePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FileUtils {
    /**
     * Below this much free space no recording starts, and a running one is stopped.
     */
    private static final long MIN_FREE_BYTES = 10 * 1024 * 1024;

    /**
     * Free bytes on the external storage, or -1 when they can't be read.
     */
    public static long getAvailableStorageBytes() {
        try {
            return new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes();
        } catch (IllegalArgumentException e) {
            // StatFs throws for a path it can't read.
            return -1;
        }
    }

    public static boolean isStorageUnreadable() {
        String state = Environment.getExternalStorageState();
        // Read-only storage still counts as readable; anything else, such as unmounted, does not.
        return !Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean isStorageLow() {
        // -1 counts as low, so storage whose free space can't be read blocks recording.
        return getAvailableStorageBytes() < MIN_FREE_BYTES;
    }

    public static void createRecordingsDirectory() {
        // The result is ignored; an existing folder is left as it is.
        new File(StoragePaths.recordsDir).mkdirs();
    }

    /**
     * Every .mp3 file in the records folder; empty when the folder doesn't exist yet.
     */
    public static List<File> listRecordings() {
        List<File> recordings = new ArrayList<>();
        File[] files = new File(StoragePaths.recordsDir).listFiles();
        if (files != null) {
            for (File file : files) {
                // The match is case-sensitive, so a file ending in ".MP3" is not listed.
                if (file.isFile() && file.getName().endsWith(".mp3")) {
                    recordings.add(file);
                }
            }
        }
        return recordings;
    }

    /**
     * "mm:ss", or "h:mm:ss" from an hour on.
     */
    public static String formatDuration(long seconds) {
        if (seconds >= 3600) {
            // For example, 3725 seconds give "1:02:05" and 125 seconds give "02:05"; Locale.US
            // keeps the digits Latin in every app language.
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static boolean isIntentResolvable(Context context, Intent intent) {
        // Checked before starting an activity, which would otherwise throw
        // ActivityNotFoundException.
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    /**
     * Adds the file to the system media library.
     */
    public static void scanFile(Context context, String path) {
        // Asynchronous and without a callback; the file may not be in the library yet when this
        // returns.
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    public static void scanAllRecordings(Activity activity) {
        for (File file : listRecordings()) {
            scanFile(activity, file.getAbsolutePath());
        }
    }

    /**
     * Removes the recordings' rows from the media library; the files stay.
     */
    public static void removeAllFromLibrary(Context context) {
        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        for (File file : listRecordings()) {
            try (Cursor cursor = context.getContentResolver().query(collection, new String[]{MediaStore.Audio.Media._ID},
                    MediaStore.Audio.Media.DATA + "=?", new String[]{file.getAbsolutePath()}, null)) {
                while (cursor != null && cursor.moveToNext()) {
                    context.getContentResolver().delete(ContentUris.withAppendedId(collection, cursor.getLong(0)), null, null);
                }
            }
        }
    }

    /**
     * Deletes every recording, takes it out of the media library when it was added there, and
     * reloads the list.
     */
    public static void deleteAllRecordings(Activity activity) {
        // Runs before the files are deleted, while listRecordings still finds them.
        if (AppSettings.addToSystemLibrary) {
            removeAllFromLibrary(activity);
        }
        for (File file : listRecordings()) {
            // The result is ignored; a file that can't be deleted stays in the reloaded list.
            file.delete();
        }
        new LoadRecordingsTask().execute();
    }
}
