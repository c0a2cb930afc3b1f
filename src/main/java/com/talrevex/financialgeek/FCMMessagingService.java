/*
 * Turns each incoming Firebase Cloud Messaging message into a local notification.
 * onMessageReceived picks the text from the message and sendNotification posts it with a tap
 * action that opens MainActivity. A counter supplies the notification id, so messages stack
 * instead of replacing each other.
 */
package com.talrevex.financialgeek;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FCMMessagingService extends FirebaseMessagingService {
    private static final String TAG = "FCMMessagingService";
    /**
     * Shared by every message in this process and incremented after each post, so ids run 1, 2, 3
     * and start again at 1 when the process restarts.
     */
    private static int notificationId = 1;

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);

        Log.d(TAG, "Refreshed token");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Stays "" when the message has neither payload; a data payload without a "message" key
        // gives null.
        String sBody = "";
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "onMessageReceived Message data payload: " + remoteMessage.getData());
            sBody = remoteMessage.getData().get("message");
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "onMessageReceived Message Notification Body: " + remoteMessage.getNotification().getBody());
            // When both payloads are present, the notification body overwrites the data value.
            sBody = remoteMessage.getNotification().getBody();
        }

        sendNotification(sBody);
    }

    private void sendNotification(String messageBody) {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification
        // posted here.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String channelId = "default_notification_channel_id";
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(messageBody)
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "channel name",
                    NotificationManager.IMPORTANCE_DEFAULT);
            // Creating a channel whose id already exists has no further effect, so this runs on
            // every message.
            notificationManager.createNotificationChannel(channel);
        }

        notificationManager.notify(notificationId++ /* ID of notification */, notificationBuilder.build());
    }
}
