/*
 * Checks AppNotifProxy's phone features under Robolectric. It covers a call that asks for
 * permission first and returns to MainActivity after the call ends, the SIM check, device and app
 * facts, and opening the store page with a web fallback.
 */
package com.talrevex.financialgeek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowTelephonyManager;

public class PhoneTest extends AppTest {
    private ShadowTelephonyManager telephony() {
        return shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
    }

    @Test
    public void phoneCallAsksThenDialsAndTheAppComesBackAfterTheCall() {
        AppNotifProxy proxy = activity.mAppNotifProxy;
        proxy.phoneCall("5551234");
        // Without CALL_PHONE the proxy requests the permission instead of dialling.
        assertEquals(Manifest.permission.CALL_PHONE, shadowActivity().getLastRequestedPermission().requestedPermissions[0]);
        // The permission dialog opens; no call is placed.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowActivity().getNextStartedActivity().getAction());
        // Nothing else is started, so no call goes out while the request is open.
        assertNull(shadowActivity().getNextStartedActivity());
        // The request was cancelled: the system hands back empty arrays.
        activity.onRequestPermissionsResult(2, new String[0], new int[0]);

        grant(Manifest.permission.CALL_PHONE);
        // With the permission held, the call intent goes out at once.
        proxy.phoneCall("5551234");
        Intent call = shadowActivity().getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:5551234"), call.getData());

        telephony().setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle();
        // Idle alone, with no call having gone off-hook first, must not bring the app back.
        assertNull(shadowActivity().getNextStartedActivity());
        telephony().setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // Off-hook followed by idle marks an ended call, and only that sequence restarts
        // MainActivity.
        telephony().setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle();
        Intent back = shadowActivity().getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // CLEAR_TOP clears activities above an existing MainActivity instead of stacking another
        // one.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void checkSimCardAsksThenReadsTheSimState() {
        AppNotifProxy proxy = activity.mAppNotifProxy;
        telephony().setSimState(TelephonyManager.SIM_STATE_READY);
        // Without READ_PHONE_STATE the answer is false even with a ready SIM, and the permission
        // is requested.
        assertFalse(proxy.checkSimCard());
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowActivity().getLastRequestedPermission().requestedPermissions[0]);

        grant(Manifest.permission.READ_PHONE_STATE);
        assertTrue(proxy.checkSimCard());
        telephony().setSimState(TelephonyManager.SIM_STATE_ABSENT);
        // Only a ready SIM counts; an absent one gives false.
        assertFalse(proxy.checkSimCard());
    }

    @Test
    public void deviceAndAppFacts() {
        AppNotifProxy proxy = activity.mAppNotifProxy;
        // Version code and name come from the app's build and are returned as strings.
        assertEquals("37", proxy.getAppVersionCode());
        assertEquals("1.0.24", proxy.getAppVersionName());
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", proxy.getDeviceToken());
        // Both the device token and getIMEI return the ANDROID_ID setting.
        assertEquals("a1b2c3", proxy.getIMEI());
        ShadowBuild.setModel("Model X");
        ShadowBuild.setBrand("Brand Y");
        ShadowBuild.setVersionRelease("15");
        assertEquals("Model X", proxy.getDeviceName());
        assertEquals("Brand Y", proxy.getDeviceBrand());
        // Model, brand and OS release read the Build fields as they are at call time.
        assertEquals("15", proxy.getOSVersion());
    }

    @Test
    public void openAppStoreFallsBackToTheWebPage() {
        AppNotifProxy proxy = activity.mAppNotifProxy;
        // The market link is tried first.
        proxy.openAppStore(false);
        Intent market = shadowActivity().getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.talrevex.financialgeek"), market.getData());
        // The market intent does not carry FLAG_ACTIVITY_MULTIPLE_TASK.
        assertEquals(0, market.getFlags() & Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        // No app takes the market link; a browser takes the page.
        shadowOf(activity.getApplication()).checkActivities(true);
        // With activity checking on, the market intent resolves to nothing and fails, so the proxy
        // must open this page instead.
        Intent page = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.talrevex.financialgeek"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(page, browser);
        proxy.openAppStore(true);
        Intent web = shadowActivity().getNextStartedActivity();
        assertEquals(page.getData(), web.getData());
        // The page intent on the fallback path carries FLAG_ACTIVITY_NEW_DOCUMENT.
        assertTrue((web.getFlags() & Intent.FLAG_ACTIVITY_NEW_DOCUMENT) != 0);
    }
}
