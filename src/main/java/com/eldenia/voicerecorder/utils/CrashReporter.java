package com.eldenia.voicerecorder.utils;

import android.util.Log;

/**
 * Reports handled failures to the log; no crash service is used.
 */
public class CrashReporter {
    private static final String TAG = "VoiceRecorder";

    public static void logException(Exception e) {
        // The stack trace goes to the log together with the message.
        Log.e(TAG, e.getMessage(), e);
    }
}
