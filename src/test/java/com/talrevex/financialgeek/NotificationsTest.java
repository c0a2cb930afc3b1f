/*
 * Checks AppNotifProxy's notifications against Robolectric's notification and alarm managers. It
 * covers immediate posts, alarms that post when their broadcast arrives, cancelling both, the
 * enabled check, the settings shortcut, and the Firebase service that turns push messages into
 * notifications.
 */
package com.talrevex.financialgeek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;

public class NotificationsTest extends AppTest {
    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    private static String text(Notification notification) {
        // Each notification here carries its message as EXTRA_TEXT; a notification without it
        // would throw at toString.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void showScheduleAndCancel() throws Exception {
        AppNotifProxy proxy = activity.mAppNotifProxy;
        // Posts at once under the given id.
        proxy.show(1, "now");
        Notification shown = notifications().getNotification(1);
        assertEquals("FinancialGeek", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("now", text(shown));

        // The month here is zero-based, so 0 must come out as January, and the alarm must fire at
        // exactly 9:30:15 local time as a wakeup alarm.
        proxy.schedule(2, "later", 2030, 0, 31, 9, 30, 15);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(2030, at.get(Calendar.YEAR));
        assertEquals(Calendar.JANUARY, at.get(Calendar.MONTH));
        assertEquals(31, at.get(Calendar.DAY_OF_MONTH));
        assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        assertEquals(15, at.get(Calendar.SECOND));

        // The alarm's broadcast reaches AlarmReceiver as the manifest declares it.
        alarm.operation.send();
        // The receiver posts under the scheduled id with the scheduled text.
        idle();
        assertEquals("later", text(notifications().getNotification(2)));

        proxy.cancel(1);
        // cancel removes a posted notification.
        assertNull(notifications().getNotification(1));
        // Counted first because the alarm for id 2 may still be listed after it was sent.
        int pending = alarms().getScheduledAlarms().size();
        proxy.schedule(3, "never", 2030, 0, 31, 9, 30, 15);
        assertEquals(pending + 1, alarms().getScheduledAlarms().size());
        proxy.cancel(3);
        // cancel also removes the pending alarm for that id, so the count returns to its earlier
        // value.
        assertEquals(pending, alarms().getScheduledAlarms().size());
    }

    @Test
    public void broadcastWithoutTextPostsNothing() {
        // An intent that has an id but no text must post nothing.
        new AlarmReceiver().onReceive(activity, new Intent(activity, AlarmReceiver.class).putExtra("id", 4));
        assertEquals(0, notifications().size());
    }

    @Test
    public void notificationSettings() {
        AppNotifProxy proxy = activity.mAppNotifProxy;
        assertTrue(proxy.isNotifEnabled());
        // isNotifEnabled reads the manager's current setting on each call.
        notifications().setNotificationsEnabled(false);
        assertFalse(proxy.isNotifEnabled());

        proxy.switchPushNotif();
        Intent settings = shadowActivity().getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // Opens this app's details page in system settings.
        assertEquals(Uri.parse("package:com.talrevex.financialgeek"), settings.getData());
    }

    private static RemoteMessage message(String data, String body) {
        Bundle bundle = new Bundle();
        // Data messages carry their text under "message".
        if (data != null) bundle.putString("message", data);
        if (body != null) {
            // With gcm.n.e set, the Firebase library reads the bundle as a notification payload
            // whose body is gcm.n.body.
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.body", body);
        }
        return new RemoteMessage(bundle);
    }

    @Test
    public void pushMessagesBecomeNotifications() throws Exception {
        // The service the manifest declares for Firebase's messaging event.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(activity.getPackageName());
        // The service is found by the action the manifest declares rather than by name, so the
        // registration is checked as well.
        String name = activity.getPackageManager().queryIntentServices(event, 0).get(0).serviceInfo.name;
        Service service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
        FCMMessagingService fcm = (FCMMessagingService) service;
        // A new token is delivered first and must not throw.
        fcm.onNewToken("token");

        fcm.onMessageReceived(message("from data", null));
        // When both data and body are present, the body is shown; each message posts its own
        // notification.
        fcm.onMessageReceived(message("from data", "from body"));
        assertEquals(2, notifications().size());
        assertEquals("from data", text(notifications().getAllNotifications().get(0)));
        // Notifications come back in posting order.
        assertEquals("from body", text(notifications().getAllNotifications().get(1)));
    }
}
