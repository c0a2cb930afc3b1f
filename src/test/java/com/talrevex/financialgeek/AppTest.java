package com.talrevex.financialgeek;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

/**
 * Launches MainActivity as the start does and keeps the lines the native core's stand-in prints.
 * Every test runs in one Robolectric configuration: the core's library binds to one class loader.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected MainActivity activity;
    private final PrintStream stdout = System.out;
    private final ByteArrayOutputStream core = new ByteArrayOutputStream();

    @Before
    public void launch() {
        System.setOut(new PrintStream(core, true));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void restoreOut() {
        System.setOut(stdout);
    }

    /** What the core has been told so far, a line a call. */
    protected List<String> core() {
        return Arrays.asList(core.toString().split("\n"));
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected ShadowActivity shadowActivity() {
        return shadowOf(activity);
    }

    protected void grant(String... permissions) {
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }
}
