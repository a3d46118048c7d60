/*
 * Turns a reminder broadcast into a notification. The title, the text and the notification id come
 * from the intent extras that AlarmScheduler sets.
 */
package com.example.cuida.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Posts the notification of a reminder set by AlarmScheduler when its alarm fires.
 */
public class ReminderReceiver extends BroadcastReceiver {
    static final String EXTRA_TITLE = "title";
    static final String EXTRA_MESSAGE = "message";
    static final String EXTRA_ID = "id";
    private static final String CHANNEL_ID = "lembretes";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8 a notification needs a channel. Creating an existing channel again
            // leaves it as it is, so doing this on every alarm needs no separate setup step.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Lembretes de consultas", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(intent.getStringExtra(EXTRA_TITLE))
                .setContentText(intent.getStringExtra(EXTRA_MESSAGE))
                .setAutoCancel(true);
        // The id extra is the alarm's request code, so reminders with different codes post
        // separate notifications. An intent without the extra falls back to id 0.
        manager.notify(intent.getIntExtra(EXTRA_ID, 0), builder.build());
    }
}
