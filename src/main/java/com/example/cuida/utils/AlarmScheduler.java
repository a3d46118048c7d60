package com.example.cuida.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Sets the appointment reminders. The alarm is inexact, so no exact-alarm permission is needed.
 */
public class AlarmScheduler {

    public static void scheduleAlarm(Context context, long triggerAtMillis, String title, String message, int requestCode) {
        Intent intent = new Intent(context, ReminderReceiver.class)
                .putExtra(ReminderReceiver.EXTRA_TITLE, title)
                .putExtra(ReminderReceiver.EXTRA_MESSAGE, message)
                .putExtra(ReminderReceiver.EXTRA_ID, requestCode);
        // The request code keeps each reminder's PendingIntent apart from the others.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
    }
}
