/*
 * Gives native code access to device services: local notifications through AlarmReceiver, device
 * and app details, phone calls, a SIM check, the store page and events in the system calendar
 * provider. Methods that need a runtime permission check it first; when it is missing they only
 * request it and return a failure value at once, so the caller must call again after the user
 * grants it. The user's answer arrives in onRequestPermissionsResult. The constructor registers a
 * call-state listener that brings the app back to the front when a call it saw go off-hook ends.
 */
package com.talrevex.financialgeek;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;
import java.util.TimeZone;

public class AppNotifProxy {
    /**
     * Raw content URIs of the system calendar provider for events, reminders and calendar
     * accounts.
     */
    private static String CALANDER_EVENT_URL = "content://com.android.calendar/events";
    private static String CALANDER_REMIDER_URL = "content://com.android.calendar/reminders";
    private static String CALANDER_URL = "content://com.android.calendar/calendars";
    private static final String TAG = "AppNotifProxy";
    private MainActivity mActivity;

    private static final String SCHEME = "package";
    /**
     * Request codes passed with requestPermission; onRequestPermissionsResult reacts only to the
     * two phone codes.
     */
    private static final int PERMISSION_REQUEST_PHONE_CODE = 2;
    private static final int PERMISSION_REQUEST_PHONE_STATE_CODE = 3;
    private static final int PERMISSION_REQUEST_CALENDAR_CODE = 5;
    private PhoneCallListener mPhoneListener = null;

    public AppNotifProxy(Activity activity) {
        mActivity = (MainActivity) activity;
        // Brings the app back after a call; a PhoneStateListener needs this thread's looper.
        mPhoneListener = new PhoneCallListener();
        ((TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE))
                .listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        // Registered after the listener, so native code is set up once the call-state listener is
        // in place.
        JNIInit();
    }

    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The arrays come back empty when the user's interaction is cancelled.
        if ((requestCode == PERMISSION_REQUEST_PHONE_CODE
                || requestCode == PERMISSION_REQUEST_PHONE_STATE_CODE) && grantResults.length > 0) {
            // Only the first entry is read, as each request made here asks for a single
            // permission.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 用户同意使用call phone
                Log.i(TAG, "request permissioni ok");
            } else {
                // 用户不同意，自行处理即可
                mActivity.shouldShowRequestPermission(permissions[0]);
                Log.i(TAG, "request permissioni fail");
            }
        }
    }

    public void switchPushNotif() {
        Intent intent = new Intent();

        // Oreo and later open the app's details screen; Lollipop through 7.1 open the notification
        // settings with package and uid extras; KitKat opens the details screen; older versions
        // open nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts(SCHEME, mActivity.getPackageName(), null));
            mActivity.startActivity(intent);
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) { //8.0
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", mActivity.getPackageName());
            mActivity.startActivity(intent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("app_package", mActivity.getPackageName());
            intent.putExtra("app_uid", mActivity.getApplicationInfo().uid);
            mActivity.startActivity(intent);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + mActivity.getPackageName()));
            mActivity.startActivity(intent);
        }
    }

    public boolean isNotifEnabled() {
        boolean isNotifEnabled = NotificationsUtils.isNotificationEnabled(mActivity);
        Log.i("isNotifEnabled ", Boolean.valueOf(isNotifEnabled).toString());

        return isNotifEnabled;
    }

    //Global Jni calls
    public void show(int nNotificationId, String appText) {
        // The title is the app name and the ticker is "name: text", the same form
        // scheduleNotification stores.
        String appTitle = mActivity.getString(R.string.app_name);
        String appTicker = appTitle + ": " + appText;
        AlarmReceiver.showNotification(mActivity, nNotificationId, appTitle, appText, appTicker);

    }

    public void schedule(int nNotificationId, String appText, int year, int month, int day, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        // month is zero-based as in Calendar.set, so 0 is January; milliseconds are not set and
        // keep the current time's value.
        calendar.set(year, month, day, hour, minute, second);
        AlarmReceiver.scheduleNotification(mActivity, nNotificationId, appText, calendar);
    }

    public void cancel(int nNotificationId) {
        AlarmReceiver.cancelNotification(mActivity, nNotificationId);
    }

    public String getDeviceName() {
        return android.os.Build.MODEL;
    }

    public String getOSVersion() {
        return android.os.Build.VERSION.RELEASE;

    }

    public String getDeviceBrand() {
        return android.os.Build.BRAND;
    }

    public String getDeviceToken() {
        // ANDROID_ID is returned when present; the connected Wi-Fi MAC address is used only when
        // it is null.
        String deviceId = Settings.Secure.getString(mActivity.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (deviceId != null) {
            System.out.println("AndroidId=" + deviceId);
            return deviceId;
        }

        WifiManager wifiManager = (WifiManager) mActivity.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        String macAddress = info.getMacAddress();
        System.out.println("MAC address=" + macAddress);
        return macAddress;
    }

    public String getIMEI() {
        // Returns the same value as getDeviceToken(), not a telephony identifier.
        return getDeviceToken();
    }

    public void phoneCall(String phone) {
        // On Marshmallow and later without CALL_PHONE this only requests it and places no call.
        if (mActivity.isMarshmallow() &&
                !mActivity.isGranted(Manifest.permission.CALL_PHONE)) {
            mActivity.requestPermission(Manifest.permission.CALL_PHONE
                    , PERMISSION_REQUEST_PHONE_CODE);
        } else {
            try {
                // ACTION_CALL dials the number at once, with no confirmation screen.
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + phone));
                mActivity.startActivity(callIntent);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean checkSimCard() {
        boolean hasSimCard = false;
        if ((mActivity.isMarshmallow()) &&
                !mActivity.isGranted(Manifest.permission.READ_PHONE_STATE)) {
            mActivity.requestPermission(Manifest.permission.READ_PHONE_STATE
                    , PERMISSION_REQUEST_PHONE_STATE_CODE);
            // false here means only that permission was just requested, not that no SIM is
            // present.
            return false;
        }

        try {
            TelephonyManager telMgr = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
            if (telMgr != null) {
                // Any SIM state other than absent counts as a SIM card being present
                hasSimCard = telMgr.getSimState() != TelephonyManager.SIM_STATE_ABSENT;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasSimCard;
    }

    public void openAppStore(boolean newTask) {
        String packageName = mActivity.getPackageName();
        try {
            // The market scheme is tried first; if no app handles it, the web store page opens
            // instead.
            Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            if (newTask)
                myAppLinkToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            mActivity.startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
            Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            if (newTask)
                myAppLinkToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            mActivity.startActivity(myAppLinkToMarket);
        }
    }

    public String getAppVersionCode() {
        int versionCode;
        // Stays empty when the package lookup fails, so callers see "" rather than a number.
        String verCode = "";
        try {
            versionCode = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionCode;
            verCode = Integer.valueOf(versionCode).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return verCode;
    }

    public String getAppVersionName() {
        String verName = "";
        try {
            verName = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return verName;
    }

    /**
     * On Marshmallow and later without READ_CALENDAR or WRITE_CALENDAR, this requests the first
     * one missing and answers false, as checkSimCard() does.
     */
    private boolean checkCalendarPermission() {
        if (mActivity.isMarshmallow()) {
            // READ is checked before WRITE, so when both are missing only READ is requested on
            // this call.
            for (String permission : new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}) {
                if (!mActivity.isGranted(permission)) {
                    mActivity.requestPermission(permission, PERMISSION_REQUEST_CALENDAR_CODE);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The _id of the first calendar on the device, or -1 when there is none.
     */
    private int checkCalendarAccount(Context context) {
        int result = -1;
        // Only _ID is projected, so column 0 holds the calendar id.
        Cursor cursor = context.getContentResolver().query(Uri.parse(CALANDER_URL),
                new String[]{CalendarContract.Calendars._ID}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * month is zero-based, as in schedule(). The event lasts one hour, and its reminder alerts
     * count minutes before the start. Answers the new event's id, or -1.
     */
    public long addToDeviceCalendar(String sTitle, String sDesc, int year, int month, int day, int hour, int minute, int second, int count) {
        long result = -1;
        if (!checkCalendarPermission()) {
            return result;
        }
        // The event goes into the first calendar returned; -1 ends here with nothing inserted.
        int calendarId = checkCalendarAccount(mActivity);
        if (calendarId < 0) {
            return result;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day, hour, minute, second);
        long start = calendar.getTimeInMillis();

        ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        event.put(CalendarContract.Events.TITLE, sTitle);
        event.put(CalendarContract.Events.DESCRIPTION, sDesc);
        event.put(CalendarContract.Events.DTSTART, start);
        // The end is start plus 3,600,000 ms, one hour later.
        event.put(CalendarContract.Events.DTEND, start + 60 * 60 * 1000);
        // The provider needs EVENT_TIMEZONE on insert; the default zone matches the local Calendar
        // that produced start.
        event.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        // Marks the event as having reminders, to match the reminder row inserted below.
        event.put(CalendarContract.Events.HAS_ALARM, 1);
        Uri newEvent = mActivity.getContentResolver().insert(Uri.parse(CALANDER_EVENT_URL), event);
        if (newEvent == null) {
            return result;
        }
        // The new event's id is the last path segment of the URI the provider returns.
        result = ContentUris.parseId(newEvent);

        ContentValues reminder = new ContentValues();
        reminder.put(CalendarContract.Reminders.EVENT_ID, result);
        // count 15 makes the alert fire 15 minutes before the start; the reminder insert's outcome
        // does not change the returned id.
        reminder.put(CalendarContract.Reminders.MINUTES, count);
        reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        mActivity.getContentResolver().insert(Uri.parse(CALANDER_REMIDER_URL), reminder);
        return result;
    }

    public boolean deleteCalendarEvent(long id){
        if (!checkCalendarPermission()) {
            return false;
        }
        Uri event = ContentUris.withAppendedId(Uri.parse(CALANDER_EVENT_URL), id);
        // true when at least one row was deleted; an unknown id gives false.
        return mActivity.getContentResolver().delete(event, null, null) > 0;
    }

    /**
     * The events that start on that local day (zero-based month), as a JSON array of objects
     * with id, title, description and dtstart.
     */
    public String queryCalendarEvent(int year, int month, int day) {
        // "" means permission was missing, while "[]" means permission was held but no events
        // matched or no cursor came back.
        String ret = "";
        if (!checkCalendarPermission()) {
            return ret;
        }
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes every field, so set(year, month, day) gives local midnight with no
        // leftover milliseconds.
        calendar.clear();
        calendar.set(year, month, day);
        long dayStart = calendar.getTimeInMillis();
        // add() rolls over month and year ends, so the last day of a month ends at midnight on the
        // first of the next.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        // The range is half-open, so an event starting exactly at the next midnight belongs to the
        // next day.
        Cursor cursor = mActivity.getContentResolver().query(Uri.parse(CALANDER_EVENT_URL),
                new String[]{CalendarContract.Events._ID, CalendarContract.Events.TITLE,
                        CalendarContract.Events.DESCRIPTION, CalendarContract.Events.DTSTART},
                CalendarContract.Events.DTSTART + " >= ? AND " + CalendarContract.Events.DTSTART + " < ?",
                new String[]{String.valueOf(dayStart), String.valueOf(calendar.getTimeInMillis())}, null);
        JSONArray events = new JSONArray();
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    JSONObject event = new JSONObject();
                    event.put("id", cursor.getLong(0));
                    // JSONObject.put with a null value removes the key, so a null title or
                    // description leaves that key out of the object.
                    event.put("title", cursor.getString(1));
                    event.put("description", cursor.getString(2));
                    event.put("dtstart", cursor.getLong(3));
                    events.put(event);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        ret = events.toString();
        return ret;
    }


    private native void JNIInit();

    //Phone call
    private class PhoneCallListener extends PhoneStateListener {
        /**
         * Set when a call goes off-hook, so only an idle state that follows a real call relaunches
         * the app.
         */
        private boolean isPhoneCalling = false;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (TelephonyManager.CALL_STATE_OFFHOOK == state) {
                isPhoneCalling = true;
            }
            // A ringing call that goes idle without ever going off-hook, such as a missed call,
            // never sets the flag and does nothing.
            if (state == TelephonyManager.CALL_STATE_IDLE) {
                if (isPhoneCalling) {
                    Intent intent = mActivity.getBaseContext().getPackageManager()
                            .getLaunchIntentForPackage(mActivity.getBaseContext().getPackageName());
                    // CLEAR_TOP brings the app's existing launch activity forward and removes
                    // activities above it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mActivity.startActivity(intent);
                    // Reset so a later idle state with no new call does nothing.
                    isPhoneCalling = false;
                }
            }

        }
    }
}
