/*
 * Exercises the ExoPlayer-backed AudioPlayerProxy and VideoPlayDialogProxy with the generated
 * one-second WAV. Player state is checked through private fields and through the core's record of
 * callbacks.
 */
package com.talrevex.financialgeek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.WindowManager;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.talrevex.common.AudioPlayerProxy;
import com.talrevex.common.VideoPlayDialog;
import com.talrevex.common.VideoPlayDialogProxy;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

public class MediaTest extends AppTest {
    @Test
    public void streamedAudio() throws Exception {
        AudioPlayerProxy proxy = activity.mAudioPlayerProxy;
        proxy.playUrl(wav(), 1f);
        // 8000 samples at 8 kHz is one second, reported as 1000 ms; waitFor keeps the main looper
        // turning while the player thread prepares.
        waitFor(() -> core().contains("AudioPlayerProxy.JNIonMediaPrepared(1000)"));
        SimpleExoPlayer player = field(proxy, "mPlayer");
        // Preparing does not start playback.
        assertFalse(player.getPlayWhenReady());

        // pause toggles: the first call after prepare starts playback and the second stops it.
        proxy.pause();
        assertTrue(player.getPlayWhenReady());
        proxy.pause();
        assertFalse(player.getPlayWhenReady());
        proxy.setVolume(0.5f);
        assertEquals(0.5f, player.getVolume(), 0f);

        proxy.setPosition(500);
        // Seeking also starts playback.
        assertTrue(player.getPlayWhenReady());
        assertTrue(proxy.getPosition() >= 500);
        proxy.close();
        // After close the position reads -1.
        assertEquals(-1, proxy.getPosition());
    }

    @Test
    public void videoDialog() throws Exception {
        VideoPlayDialogProxy proxy = activity.mVideoPlayDialogProxy;
        // Bounds set before show are applied to the dialog's window.
        proxy.setBounds(10, 20, 300, 200);
        proxy.show(wav(), false);
        idle();
        VideoPlayDialog dialog = (VideoPlayDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WindowManager.LayoutParams bounds = dialog.getWindow().getAttributes();
        assertEquals(10, bounds.x);
        // y is shifted down by the status bar height, so the given y counts from below it.
        assertEquals(20 + activity.getStatusBarHeight(), bounds.y);
        assertEquals(300, bounds.width);
        assertEquals(200, bounds.height);
        assertTrue(proxy.isPlaying());

        // rotateScreen toggles: one call gives landscape, two calls return to portrait.
        proxy.rotateScreen();
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        dialog.onBackPressed();
        idle();
        assertEquals(1, Collections.frequency(core(), "VideoPlayDialogProxy.JNIonClosed()"));
        assertFalse(dialog.isShowing());
        // Closing with Back stops playback, reports JNIonClosed once and restores portrait.
        assertFalse(proxy.isPlaying());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        proxy.show(wav(), true);
        idle();
        // The dialog's close image, reached by its field name.
        View close = field(ShadowDialog.getLatestDialog(), "crossImageView");
        close.performClick();
        idle();
        assertEquals(2, Collections.frequency(core(), "VideoPlayDialogProxy.JNIonClosed()"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        proxy.rotateScreen();
        proxy.rotateScreen();
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        proxy.showInNative("https://example.com/v.mp4");
        Intent view = shadowActivity().getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());
    }
}
