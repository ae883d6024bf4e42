package com.eldenia.voicerecorder.storage;

import android.os.Environment;

import java.io.File;

/**
 * The path is built once, when the class is first used.
 */
public class StoragePaths {
    /**
     * Folder of the recordings, in the shared Music folder so that other apps and the media
     * library can reach them.
     */
    public static String recordsDir = new File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Voice Recorder").getAbsolutePath();
}
