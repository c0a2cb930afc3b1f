/*
 * Streams audio from a URL through ExoPlayer for native code and tells it the duration once the
 * stream is ready. playUrl stores the parsed URI and posts preparePlayer to a Handler, so the
 * player is built on the thread that constructed this object. buildMediaSource reads that stored
 * URI at first prepare and again when the stream falls behind a live window. pause, setPosition
 * and getPosition act on the shared mPlayer field. close releases that player, so a later playUrl
 * builds a fresh one.
 */
package com.talrevex.common;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.talrevex.financialgeek.MainActivity;

public class AudioPlayerProxy {

    private final static String TAG = "AudioPlayerProxy";
    private Activity mActivity;
    private SimpleExoPlayer mPlayer;
    private Uri contentUri;
    /**
     * Bound to the looper of the constructing thread; player creation and its listener callbacks
     * run there.
     */
    private Handler mHandler = new Handler();

    private native void JNIInit();

    private native void JNIonMediaPrepared(int length);

    private native void JNIonMediaSeekto(int pos);

    public AudioPlayerProxy(Activity activity){
        mActivity = activity;
        // Native setup runs once per instance, before any player exists.
        JNIInit();
    }

    public void playUrl(String url, float volume) {
        Log.i(TAG,"playUrl" + url);
        // The URI is kept in a field because buildMediaSource reads it both at first prepare and
        // during live-window recovery. preparePlayer returns at once if a player already exists,
        // so a second URL is only loaded after close releases the current one.
        contentUri = Uri.parse(url);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                preparePlayer(false);
            }
        });
    }

    public void setVolume(float volume) {
        // Volume changes are applied only in the ready state and dropped otherwise. Each ready
        // callback resets volume to 1.0 anyway.
        if (mPlayer != null && mPlayer.getPlaybackState() == SimpleExoPlayer.STATE_READY) {
            mPlayer.setVolume(volume);
        }
    }

    /**
     * This toggles playback. In the ready state it flips playWhenReady, so one call pauses and the
     * next resumes. While buffering it only pauses, and in the idle or ended states nothing
     * changes.
     */
    public void pause(){
        if (mPlayer != null) {
            int state = mPlayer.getPlaybackState();
            boolean ready = mPlayer.getPlayWhenReady();
            if (state == SimpleExoPlayer.STATE_READY) {
                if (!ready) {
                    mPlayer.setPlayWhenReady(true);
                } else {
                    mPlayer.setPlayWhenReady(false);
                }
            } else if (state == SimpleExoPlayer.STATE_BUFFERING) {
                mPlayer.setPlayWhenReady(false);
            }
        }
    }

    public void setPosition(int pos){
        if (mPlayer != null) {
            // Setting playWhenReady with the seek means a seek also resumes a paused stream.
            mPlayer.setPlayWhenReady(true);
            mPlayer.seekTo(pos);
        }
    }

    /**
     * Returns milliseconds, or -1 when there is no player or playback has ended. In the ended case
     * it also stops and rewinds to 0, so later calls count again from the start.
     */
    public int getPosition(){
        int pos = -1;
        if (mPlayer != null) {

            int state = mPlayer.getPlaybackState();
            if (state == SimpleExoPlayer.STATE_ENDED) {
                mPlayer.setPlayWhenReady(false);
                mPlayer.seekTo(0);
            } else {
                // The long value is narrowed to int, which holds up to 2^31 ms, about 24.8 days.
                pos = (int)mPlayer.getCurrentPosition();
            }
        }
        return pos;
    }

    public void close(){
        if (mPlayer != null) {
            releasePlayer();
        }
    }

    /**
     * Nulling the field is what lets the next preparePlayer build a new player.
     */
    private void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }
    /**
     * Only the first call after construction or release builds a player. playUrl passes false, so
     * the stream is prepared but waits for pause or setPosition to set playWhenReady.
     */
    private void preparePlayer(boolean playWhenReady) {
        if (mPlayer == null) {
            AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                    new AdaptiveTrackSelection.Factory();
            TrackSelector trackSelector =
                    new DefaultTrackSelector(videoTrackSelectionFactory);

            mPlayer = new SimpleExoPlayer.Builder(mActivity, new DefaultRenderersFactory(mActivity))
                    .setTrackSelector(trackSelector).setLoadControl(new DefaultLoadControl()).build();
            // The native core calls pause, setPosition, getPosition, setVolume and close from its own thread.
            mPlayer.setThrowsWhenUsingWrongThread(false);
            mPlayer.addListener(new Player.EventListener() {
                @Override
                public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

                }

                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                }

                @Override
                public void onLoadingChanged(boolean isLoading) {

                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    String stateString = "playWhenReady=" + playWhenReady + ", playbackState=";
                    switch (playbackState) {
                        case Player.STATE_IDLE:
                            stateString += "idle";
                            break;
                        case Player.STATE_BUFFERING:
                            stateString += "buffering";
                            break;
                        case Player.STATE_READY:
                            stateString += "ready";
                            // The ready state can be entered many times, for example after
                            // buffering or a seek. Each entry reports the duration to native code
                            // again and resets volume to full.
                            int length = (int)mPlayer.getDuration();
                            Log.i(TAG, "onPrepared length=" + length);
                            JNIonMediaPrepared(length);
                            setVolume(1.0f);
                            break;
                        case Player.STATE_ENDED:
                            stateString += "ended";
                            break;
                        default:
                            stateString += "unknown";
                            break;
                    }
                    Log.i(TAG, "onStateChanged: " + stateString);
                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

                }

                @Override
                public void onPlayerError(ExoPlaybackException e) {
                    Log.i(TAG, "onError");
                    e.printStackTrace();
                    // Only falling behind a live window is recovered. A fresh source is built from
                    // the same URI and prepared with resetPosition false and resetState true, then
                    // played. Any other error is only logged.
                    if (e.getCause() instanceof BehindLiveWindowException) {
                        MediaSource mediaSource = buildMediaSource();
                        mPlayer.prepare(mediaSource, false, true);
                        mPlayer.setPlayWhenReady(true);
                    }
                }

                @Override
                public void onPositionDiscontinuity(int reason) {

                }

                @Override
                public void onRepeatModeChanged(int repeatMode) {

                }

                @Override
                public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

                }

                @Override
                public void onSeekProcessed() {

                }
            });
            mPlayer.seekTo(0);

            MediaSource mediaSource = buildMediaSource();
            mPlayer.prepare(mediaSource);
            mPlayer.setPlayWhenReady(playWhenReady);
        }
    }

    private MediaSource buildMediaSource() {
        // inferContentType looks at the URI path: a path ending in .m3u8 gives TYPE_HLS, and a
        // plain file such as .mp3 gives TYPE_OTHER. DASH and SmoothStreaming URIs reach the
        // default branch and throw.
        @C.ContentType int type = Util.inferContentType(contentUri);
        MediaSource mediaSource;
        String userAgent = Util.getUserAgent(mActivity, MainActivity.class.getName());
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        DefaultDataSourceFactory manifestDataSourceFactory = new DefaultDataSourceFactory(mActivity,
                userAgent, bandwidthMeter);
        switch (type) {
            case C.TYPE_OTHER:
                mediaSource = new ProgressiveMediaSource.Factory(manifestDataSourceFactory)
                        .createMediaSource(contentUri);
                break;
            case C.TYPE_HLS:
                mediaSource = new HlsMediaSource.Factory(manifestDataSourceFactory)
                        .createMediaSource(contentUri);
                break;
            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }
        return mediaSource;
    }
}
