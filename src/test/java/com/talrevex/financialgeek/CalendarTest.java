/*
 * Drives AppNotifProxy's device-calendar calls against a registered calendar content provider.
 * Events are added, queried by day as JSON and deleted, and the calls refuse when there is no
 * permission or no calendar row.
 */
package com.talrevex.financialgeek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.ContentValues;
import android.net.Uri;

import com.talrevex.stubs.CalendarProvider;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class CalendarTest extends AppTest {
    @Before
    public void registerProvider() {
        // Must run before any insert so that com.android.calendar URIs resolve to this provider.
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarProvider.AUTHORITY);
    }

    private void addCalendar() {
        ContentValues calendar = new ContentValues();
        calendar.put("name", "Device");
        // A calendar row must exist before events can be added; the second test leaves it out and
        // gets -1.
        activity.getContentResolver().insert(Uri.parse("content://com.android.calendar/calendars"), calendar);
    }

    @Test
    public void addQueryAndDeleteEvents() throws Exception {
        grant(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        addCalendar();
        AppNotifProxy proxy = activity.mAppNotifProxy;
        long first = proxy.addToDeviceCalendar("Pay rent", "flat", 2030, 11, 31, 0, 0, 0, 10);
        // This event is at 23:59:59 on the same day as the first, so both must come back from that
        // day's query while otherDay must not.
        long second = proxy.addToDeviceCalendar("Review budget", "monthly", 2030, 11, 31, 23, 59, 59, 10);
        long otherDay = proxy.addToDeviceCalendar("New year", "", 2031, 0, 1, 0, 0, 0, 10);
        assertTrue(first > 0 && second > 0 && otherDay > 0);

        JSONArray events = new JSONArray(proxy.queryCalendarEvent(2030, 11, 31));
        assertEquals(2, events.length());
        assertEquals("Pay rent", events.getJSONObject(0).getString("title"));
        assertEquals("Review budget", events.getJSONObject(1).getString("title"));
        // Results are ordered by start time and carry the ids that addToDeviceCalendar returned.
        assertEquals(first, events.getJSONObject(0).getLong("id"));

        assertTrue(proxy.deleteCalendarEvent(first));
        // Deleting an id that is already gone reports false.
        assertFalse(proxy.deleteCalendarEvent(first));
        events = new JSONArray(proxy.queryCalendarEvent(2030, 11, 31));
        assertEquals(1, events.length());
        assertEquals(second, events.getJSONObject(0).getLong("id"));
        // A day with no events gives "[]", unlike the "" returned without permission.
        assertEquals("[]", proxy.queryCalendarEvent(2030, 11, 30));
    }

    @Test
    public void withoutCalendarOrPermissionNothingIsAdded() {
        AppNotifProxy proxy = activity.mAppNotifProxy;
        assertEquals(-1, proxy.addToDeviceCalendar("a", "b", 2030, 0, 1, 0, 0, 0, 10));
        // The request begins with READ_CALENDAR.
        assertEquals(Manifest.permission.READ_CALENDAR, shadowActivity().getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("", proxy.queryCalendarEvent(2030, 0, 1));

        grant(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // Permission alone is not enough, because there is still no calendar row.
        assertEquals(-1, proxy.addToDeviceCalendar("a", "b", 2030, 0, 1, 0, 0, 0, 10));
    }
}
