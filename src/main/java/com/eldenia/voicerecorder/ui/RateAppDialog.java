/*
 * Shows a rating prompt at fixed completed-record milestones unless AppSettings reports the app as
 * already rated or marked crashed. Accepting opens the store listing and records the rating, so
 * later milestones are skipped.
 */
package com.eldenia.voicerecorder.ui;

import android.app.Activity;
import android.content.DialogInterface;

import com.eldenia.voicerecorder.R;
import com.eldenia.voicerecorder.utils.AppSettings;
import com.eldenia.voicerecorder.utils.StoreLauncher;

public class RateAppDialog {

    public static void maybeShowRateDialog(final Activity activity, long completedRecordsCounter) {
        // Only these exact counts qualify; a count of 40 or 101 never triggers the prompt.
        if (completedRecordsCounter == 10 || completedRecordsCounter == 20 || completedRecordsCounter == 30 || completedRecordsCounter == 50 || completedRecordsCounter == 100) {
            if (!AppSettings.isAppRated(activity) && !AppSettings.isAppCrashed(activity)) {
                showRateDialog(activity);
            }
        }
    }

    private static void showRateDialog(final Activity activity) {
        final android.support.v7.app.b dialog = new android.support.v7.app.b.a_2(activity, R.style.AppCompatAlertDialogStyle)
                .a(activity.getString(R.string.rate_app_dialog_title))
                .b(activity.getString(R.string.rate_app_dialog_message))
                .a(activity.getString(R.string.yes_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        StoreLauncher.openStoreListing(activity);
                        AppSettings.markAppRated(activity);
                    }
                })
                .b(activity.getString(R.string.no_button), null)
                .b();

        // Skipping show on a finishing activity avoids attaching a window to an activity that is
        // going away.
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }
}
