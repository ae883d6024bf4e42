/*
 * Opens a mail chooser addressed to the developer address in the resources, with the app name as
 * subject, or for a translation request the app name, a colon and the request title.
 */
package com.eldenia.voicerecorder.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.eldenia.voicerecorder.R;

/**
 * Writes to the developer through the user's mail app.
 */
public class MailUtils {

    public static void contactDeveloper(Context context) {
        sendMail(context, context.getString(R.string.app_name));
    }

    public static void requestTranslation(Context context) {
        sendMail(context, context.getString(R.string.app_name) + ": " + context.getString(R.string.translation_request_title));
    }

    private static void sendMail(Context context, String subject) {
        // ACTION_SENDTO with a mailto: address limits the choice to mail apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.developer_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        context.startActivity(Intent.createChooser(intent, subject));
    }
}
