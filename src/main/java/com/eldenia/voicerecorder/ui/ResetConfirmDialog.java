/*
 * Asks for confirmation of one of two settings actions. On a positive result it either calls
 * AppSettings.detectAudioSettings with true and shows a toast, or stops playback and calls
 * FileUtils.deleteAllRecordings. The choice depends on the string stored under "key" when the
 * dialog was created.
 */
package com.eldenia.voicerecorder.ui;

import android.os.Bundle;
import android.support.v4.a.j;
import android.support.v7.preference.Preference;
import android.widget.Toast;

import com.eldenia.voicerecorder.R;
import com.eldenia.voicerecorder.activity.MainActivity;
import com.eldenia.voicerecorder.utils.AppSettings;
import com.eldenia.voicerecorder.utils.FileUtils;

public class ResetConfirmDialog extends android.support.v7.preference.e {

    /**
     * Build through newInstance, since j reads "key" back from g(); with any other value, a
     * positive result does nothing.
     */
    public static ResetConfirmDialog newInstance(Preference preference) {
        ResetConfirmDialog f = new ResetConfirmDialog();

        final Bundle args = new Bundle(1);
        args.putString("key", preference.C());
        f.g(args);

        return f;
    }

    @Override
    public void j(boolean positiveResult) {
        if (positiveResult) {
            j activity = k();
            if ("resetAudioSettings".equals(g().get("key"))) {
                AppSettings.detectAudioSettings(activity, true);
                Toast.makeText(activity, R.string.default_audio_settings_applied, Toast.LENGTH_SHORT).show();
            }else if ("removeAllRecords".equals(g().get("key"))) {
                MainActivity.playback.stop();
                FileUtils.deleteAllRecordings(activity);
            }
        }
    }
}
