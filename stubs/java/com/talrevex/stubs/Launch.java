package com.talrevex.stubs;

import android.content.ContentValues;
import android.net.Uri;

import com.talrevex.financialgeek.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric is the Android host and runs through JUnit, so this launches MainActivity
 * in it (mvn -B test -Dtest=Launch). It gives the host what a device has (the calendar provider
 * with one calendar), then the core stand-in prints a line for each proxy it was handed.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarProvider.AUTHORITY);
        ContentValues calendar = new ContentValues();
        calendar.put("name", "Device");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.getContentResolver().insert(Uri.parse("content://com.android.calendar/calendars"), calendar);
        System.out.println("MainActivity is up: " + activity.getLocalClassName() + ", resumed");
    }
}
