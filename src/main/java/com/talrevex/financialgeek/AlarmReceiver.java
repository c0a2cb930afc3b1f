/*
 * Shows, schedules and cancels local notifications keyed by an integer id. scheduleNotification
 * packs text, title, ticker and id into a broadcast PendingIntent whose request code is that id
 * and hands it to AlarmManager. When the alarm fires, onReceive reads the extras back and calls
 * showNotification. Using one id for both the notification and the PendingIntent request code lets
 * cancelNotification remove a shown notification and a pending alarm together.
 */
package com.talrevex.financialgeek;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception, such as a missing extra making get(...) null, ends the receive with no
        // notification shown.
        try {
            Bundle bundle = intent.getExtras();
            String appText = bundle.get("text").toString();
            String appTitle = bundle.get("title").toString();
            String appTicker = bundle.get("ticker").toString();
            int nNotificationId = bundle.getInt("id");

            showNotification(context, nNotificationId, appTitle, appText, appTicker);
        } catch (Exception ex) {
        }
    }

    public static void showNotification(Context context, int nNotificationId, String appTitle, String appText, String appTicker) {
        Intent notificationIntent = new Intent(context, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
        // that opens MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notif = new NotificationCompat.Builder(context)
                .setContentTitle(appTitle)
                .setContentText(appText)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.ic_launcher)
                .setTicker(appTicker)
                .setWhen(System.currentTimeMillis())
                .build();

        // Tapping dismisses the notification; posting again with the same id replaces the earlier
        // one.
        notif.flags |= Notification.FLAG_AUTO_CANCEL;
        notif.number = 1;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(nNotificationId, notif);
    }

    public static void scheduleNotification(Context context, int nNotificationId, String appText, Calendar calendar) {
        Intent notificationIntent = new Intent(context, AlarmReceiver.class);
        notificationIntent.putExtra("text", appText);
        notificationIntent.putExtra("title", context.getString(R.string.app_name));
        notificationIntent.putExtra("ticker", context.getString(R.string.app_name) + ": " + appText);
        notificationIntent.putExtra("id", nNotificationId);

        PendingIntent broadcast = PendingIntent.getBroadcast(context, nNotificationId, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP takes wall-clock milliseconds and wakes the device when the time comes.
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), broadcast);
    }

    public static void cancelNotification(Context context, int nNotificationId) {
        NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(nNotificationId);

        // Extras are ignored when PendingIntents are matched, so this component and request code
        // find the alarm set by scheduleNotification.
        PendingIntent sender = PendingIntent.getBroadcast(context, nNotificationId, new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }
}
