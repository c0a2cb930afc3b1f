/*
 * Tests VolumeView's stepped dragging and tap reporting, plus AudioRecorderProxy's recording,
 * playback and player release. Robolectric's MediaPlayer is fed media info for each source.
 */
package com.talrevex.financialgeek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.talrevex.common.AudioRecorderProxy;
import com.talrevex.common.VolumeView;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VoiceTest extends AppTest {
    private static void touch(VolumeView view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // Builds a single-pointer event at x=10; the tests vary only y.
        view.onTouchEvent(MotionEvent.obtain(now, now, action, 10, y, 0));
    }

    @Test
    public void volumeViewDragsInStepsAndReportsATap() {
        VolumeView view = new VolumeView(activity);
        List<Integer> reported = new ArrayList<>();
        // Collects every value the view reports, in order.
        view.setOnChangeListener(reported::add);
        // 320x960 scales the 640x960 design by 0.5: one step is 20 * 0.5 = 10 px.
        view.setLayoutParams(new ViewGroup.LayoutParams(320, 960));
        // Draws once, at the size the 10 px step is worked from, before any touch.
        view.draw(new Canvas(Bitmap.createBitmap(320, 960, Bitmap.Config.ARGB_8888)));

        touch(view, MotionEvent.ACTION_DOWN, 500);
        touch(view, MotionEvent.ACTION_MOVE, 600);
        touch(view, MotionEvent.ACTION_UP, 600);
        touch(view, MotionEvent.ACTION_DOWN, 600);
        // Moving 35 px up is 3 whole steps; the remaining 5 px do not make a step.
        touch(view, MotionEvent.ACTION_MOVE, 565);
        touch(view, MotionEvent.ACTION_MOVE, 300);
        touch(view, MotionEvent.ACTION_UP, 300);
        touch(view, MotionEvent.ACTION_DOWN, 300);
        // 5 px between down and up is less than one step, so the view reports a tap.
        touch(view, MotionEvent.ACTION_UP, 305);
        // Down 100 px from full (20), up 35 px (+3), up past the top (MAX), then a tap.
        assertEquals(List.of(10, 13, 20, -1), reported);
    }

    @Test
    public void recordAndPlayBack() throws Exception {
        AudioRecorderProxy proxy = activity.mAudioRecorderProxy;
        proxy.startRecord();
        // Without RECORD_AUDIO nothing records and the permission is requested.
        assertFalse(proxy.isRecording());
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowActivity().getLastRequestedPermission().requestedPermissions[0]);

        grant(Manifest.permission.RECORD_AUDIO);
        proxy.startRecord();
        assertTrue(proxy.isRecording());
        // Recording goes to voice.m4a in the cache folder, and the file exists as soon as
        // recording starts.
        File voice = new File(activity.getCacheDir(), "voice.m4a");
        assertEquals(voice.getPath(), proxy.getFileName());
        assertTrue(voice.exists());
        proxy.stopRecord();
        assertFalse(proxy.isRecording());

        // What a device reads from the recorded file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        // play prepares the recorded file, and the 2000 ms duration is reported once the main
        // looper runs.
        proxy.play(1f);
        idle();
        assertTrue(core().contains("AudioRecorderProxy.JNIonMediaPrepared(2000)"));
        proxy.pause();
        // As with the streaming player, pause toggles, so after prepare it starts playback.
        assertTrue(proxy.isPlaying());
        proxy.setPosition(500);
        // The seek is reported only once it completes, hence the waitFor.
        waitFor(() -> core().contains("AudioRecorderProxy.JNIonMediaSeekto(500)"));
        assertTrue(proxy.getPosition() >= 500);
        proxy.pause();
        assertFalse(proxy.isPlaying());
        // While paused, the position reads -1.
        assertEquals(-1, proxy.getPosition());
        proxy.close();

        proxy.playUrl("https://example.com/live.m3u8", 1f);
        Intent view = shadowActivity().getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("audio/*", view.getType());
    }

    @Test
    public void replacedAndFailedPlayersAreReleased() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records every MediaPlayer the proxy creates.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        AudioRecorderProxy proxy = activity.mAudioRecorderProxy;
        grant(Manifest.permission.RECORD_AUDIO);
        proxy.startRecord();
        proxy.stopRecord();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(proxy.getFileName()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        Uri url = Uri.parse("https://example.com/a.mp3");
        // The recording (2000 ms) and this URL (1000 ms) can be played, while the missing URL
        // throws IOException when set as the data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Uri missing = Uri.parse("https://example.com/missing.mp3");
        ShadowMediaPlayer.addException(DataSource.toDataSource(activity, missing), new IOException("not found"));

        proxy.play(1f);
        proxy.play(1f);
        proxy.playUrl(url.toString(), 1f);
        // Each play replaces the previous player, and the last one fails to load.
        proxy.playUrl(missing.toString(), 1f);
        // Each player was released: the three replaced ones and the one whose URL failed.
        assertEquals(4, players.size());
        for (ShadowMediaPlayer player : players) {
            assertEquals(ShadowMediaPlayer.State.END, player.getState());
        }
    }
}
