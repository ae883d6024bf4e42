/*
 * Shows and removes the ongoing notification for a running recording. Both calls use the same id,
 * so a second show replaces the first and cancel removes it.
 */
package com.eldenia.voicerecorder.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.eldenia.voicerecorder.R;
import com.eldenia.voicerecorder.activity.MainActivity;

/**
 * The ongoing notification shown while a recording runs; tapping it opens the app.
 */
public class NotificationHelper {
    private static final String CHANNEL_ID = "recording";
    private static final int NOTIFICATION_ID = 1;

    public static void showRecordingNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created on every call; Android keeps an existing channel with the same id
        // instead of adding another. Low importance keeps it silent.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        // Tapping brings up MainActivity; the immutable flag keeps whoever fires the intent from
        // changing it.
        PendingIntent openApp = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.recording_notification))
                .setContentIntent(openApp)
                .setOngoing(true)
                .build();
        manager.notify(NOTIFICATION_ID, notification);
    }

    public static void cancelRecordingNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NOTIFICATION_ID);
    }
}
