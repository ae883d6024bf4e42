package com.eldenia.voicerecorder.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.eldenia.voicerecorder.R;

/**
 * Opens the app's store listing, the developer's store page and web pages in whatever app the
 * system picks.
 */
public class StoreLauncher {

    public static void openStoreListing(Context context) {
        // Opened through the store app's market scheme; without one the failure is logged.
        tryOpenUrl(context, "market://details?id=" + context.getPackageName());
    }

    public static void openDeveloperPage(Context context) {
        // Encoded so spaces and other characters in the name survive in the query.
        tryOpenUrl(context, "market://search?q=pub:" + Uri.encode(context.getString(R.string.developer_store_name)));
    }

    /**
     * Logs instead of failing when nothing can open the address.
     */
    public static void tryOpenUrl(Context context, String url) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // Nothing opens and nothing is shown to the user.
            CrashReporter.logException(e);
        }
    }
}
