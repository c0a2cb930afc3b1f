/*
 * Shows a video in a translucent, title-less dialog window that can be placed at any pixel
 * rectangle over the activity, with ExoPlayer doing the playback. play() stores the URI and, when
 * no player exists, builds the player, its PlayerView and a close icon inside that view;
 * buildMediaSource() picks a DASH, SmoothStreaming, HLS or progressive source from the URI. The
 * close icon and the back key both go to one OnBackPressListener, and the icon shows and hides
 * with the player's on-screen controls. dismiss() releases the player and detaches its view, so
 * the next play() builds them afresh.
 */
package com.talrevex.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.talrevex.financialgeek.MainActivity;
import com.talrevex.financialgeek.R;

public class VideoPlayDialog extends Dialog {

    /**
     * Translucent, title-less platform theme passed to Dialog's constructor; every instance uses
     * it.
     */
    public static final int DEFAULT_THEME = android.R.style.Theme_Translucent_NoTitleBar;
    private final String TAG = "VideoPlayDialog";
    /**
     * Set the first time sendGoBackToListener() reaches the listener and never reset, so the close
     * icon reports at most one back per dialog instance.
     */
    private boolean listenerCalled = false;
    /**
     * Created inside initializePlayer(), so it is null until the first play().
     */
    private ImageView crossImageView;

    /**
     * Callback for both the back key and the close icon; the dialog never closes itself on back,
     * so the listener decides what happens.
     */
    public interface OnBackPressListener
    {
        public void onBack();
    }
    private Activity mActivity;
    private OnBackPressListener onBackPressListener;
    public void setOnBackPressListener(OnBackPressListener listener)
    {
        onBackPressListener = listener;
    }

    /**
     * The activity supplies resources, assets and the PlayerView context. requestWindowFeature has
     * to run before any content is added, which is why it is in the constructor.
     */
    public VideoPlayDialog(Activity activity ) {
        super(activity, DEFAULT_THEME);
        mActivity = activity;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // FLAG_NOT_TOUCH_MODAL lets touches outside the dialog's rectangle reach the activity
        // underneath, so a window sized by setBounds does not block the rest of the screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        // Keeps the soft keyboard hidden when the dialog opens and resizes the window if it does
        // appear.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Replaces Dialog's default without calling super, so back never dismisses the dialog, and
     * with no listener set the key does nothing. Unlike sendGoBackToListener() this path ignores
     * listenerCalled and can fire on every press.
     */
    @Override
    public void onBackPressed() {
        Log.i(TAG,"onbackpressed");
        if( onBackPressListener != null )
            onBackPressListener.onBack();
    }

    @Override
    public void dismiss() {
        // The player is released before the window goes, so decoding and network loading stop with
        // it.
        releasePlayer();
        super.dismiss();
    }

    /**
     * Used by the close icon; the listenerCalled guard keeps repeated taps from calling onBack()
     * more than once.
     */
    public void sendGoBackToListener(){
        if( onBackPressListener != null && !listenerCalled)
        {
            listenerCalled = true;
            onBackPressListener.onBack();
        }
    }

    private void createCrossImage(){
        crossImageView = new ImageView(getContext());
        crossImageView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                sendGoBackToListener();
            }
        });
        // Starts INVISIBLE; the controller visibility listener in initializePlayer() copies the
        // controller's visibility onto it, so it appears only while the playback controls do.
        crossImageView.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.icon_close));
        crossImageView.setVisibility(View.INVISIBLE);

    }

    /**
     * Places the window's top-left corner at (x, y) in pixels; with TOP|LEFT gravity the x and y
     * fields are offsets from that corner of the screen. A width or height of zero or less becomes
     * MATCH_PARENT, e.g. setBounds(10, 75, 640, 0) gives a 640-pixel-wide window whose height is
     * MATCH_PARENT.
     */
    public void setBounds( int x , int y , int w , int h )
    {
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();

        Log.i(TAG, "init layout x= " + layoutParams.x + "y= " + layoutParams.y);


        Log.i(TAG, "new layout x= " + x + "y= " + y);
        layoutParams.x =x;
        layoutParams.y =y;
        layoutParams.gravity= Gravity.NO_GRAVITY | Gravity.TOP | Gravity.LEFT;
        layoutParams.width =  ( (w<=0) ? WindowManager.LayoutParams.MATCH_PARENT : w );
        layoutParams.height = ( (h<=0) ? WindowManager.LayoutParams.MATCH_PARENT : h );
        getWindow().setAttributes(layoutParams);
    }

    /**
     * Rebuilds a Rect from the window's x, y, width and height. When setBounds got a non-positive
     * size, that field holds MATCH_PARENT (-1), so right or bottom comes out one less than left or
     * top instead of a screen edge.
     */
    public Rect getBounds()
    {
        Rect rect = new Rect();
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        rect.left = layoutParams.x;
        rect.top = layoutParams.y;
        layoutParams.gravity= Gravity.NO_GRAVITY | Gravity.TOP | Gravity.LEFT;
        rect.right = rect.left + layoutParams.width;
        rect.bottom = rect.top + layoutParams.height;
        return rect;
    }

    /**
     * Non-null only between initializePlayer() and releasePlayer(); isPlaying(), pause() and
     * releasePlayer() test it for null first.
     */
    private SimpleExoPlayer mPlayer;
    /**
     * Set by play() and read by buildMediaSource() each time a source is built, including the
     * rebuild in onPlayerError.
     */
    private Uri contentUri;
    private PlayerView mPlayerView;

    /**
     * True only while a player exists, is neither ended nor idle, and has playWhenReady set; a
     * buffering player that will resume counts as playing.
     */
    public boolean isPlaying()
    {
        if(mPlayer!=null&&
                mPlayer.getPlaybackState()!=Player.STATE_ENDED&&
                mPlayer.getPlaybackState()!=Player.STATE_IDLE&&
                mPlayer.getPlayWhenReady())
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Toggles rather than only pausing: called while paused or ended it sets playWhenReady true
     * again. Does nothing before play().
     */
    public void pause()
    {
        if(mPlayer!=null)
        {
            if(isPlaying())
            {
                mPlayer.setPlayWhenReady(false);
            }
            else
            {
                mPlayer.setPlayWhenReady(true);
            }
        }
    }

    /**
     * initializePlayer() does nothing while a player exists, so a second call on the same dialog
     * changes contentUri but the first video keeps playing until dismiss() releases the player.
     */
    public void play(String url)
    {
        contentUri = Uri.parse(url);
        initializePlayer(true);

    }

    /**
     * Builds the playback stack: the PlayerView with the close icon, then adaptive track
     * selection, default load control and renderers, then the player and its state listener.
     * nowPlay becomes playWhenReady, so false would prepare the source and wait paused.
     */
    private void initializePlayer(boolean nowPlay) {

        if (mPlayer == null) {
            mPlayerView = new PlayerView(mActivity);
            // RESIZE_MODE_FIT keeps the video's aspect ratio inside whatever rectangle setBounds
            // gave the window, leaving bars where the shapes differ.
            mPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);

            mPlayerView.setControllerVisibilityListener(new PlayerControlView.VisibilityListener() {
                @Override
                public void onVisibilityChange(int i) {
                    Log.i(TAG,"controller is now" + i);
                    // createCrossImage() runs on the next lines, before setPlayer(), so the icon
                    // exists by the time the controller can report a change.
                    crossImageView.setVisibility(i);
                }
            });
            createCrossImage();
            if( crossImageView != null )
                mPlayerView.addView(crossImageView, new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            // Fills the dialog window; releasePlayer() later detaches it from this parent.
            addContentView(mPlayerView, new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

            AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                    new AdaptiveTrackSelection.Factory();
            TrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
            LoadControl loadControl = new DefaultLoadControl();

            RenderersFactory renderersFactory = new DefaultRenderersFactory(mActivity);

            mPlayer = new SimpleExoPlayer.Builder(mActivity, renderersFactory)
                    .setTrackSelector(trackSelector).setLoadControl(loadControl).build();
            // VideoPlayDialogProxy.isPlaying() is called from the native core's thread.
            mPlayer.setThrowsWhenUsingWrongThread(false);
            mPlayer.addListener(new Player.EventListener() {
                @Override
                public void onTimelineChanged(Timeline timeline, Object manifest,
                                              int reason) {
                }

                @Override
                public void onTracksChanged(TrackGroupArray trackGroups,
                                            TrackSelectionArray trackSelections) {
                }

                @Override
                public void onLoadingChanged(boolean isLoading) {
                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    switch (playbackState) {
                        case Player.STATE_IDLE:
                            Log.i(TAG, "onStateChanged: playWhenReady=" + playWhenReady + ", playbackState=idle");
                            break;
                        case Player.STATE_BUFFERING:
                            Log.i(TAG, "onStateChanged: playWhenReady=" + playWhenReady + ", playbackState=buffering");
                            break;
                        case Player.STATE_READY:
                            Log.i(TAG, "onPrepared length=" + ((int) mPlayer.getDuration()));
                            // Volume is set to full each time the player reaches READY, including
                            // after buffering or a seek.
                            mPlayer.setVolume(1f);
                            Log.i(TAG, "onStateChanged: playWhenReady=" + playWhenReady + ", playbackState=ready");
                            break;
                        case Player.STATE_ENDED:
                            Log.i(TAG, "onStateChanged: playWhenReady=" + playWhenReady + ", playbackState=ended");
                            break;
                        default:
                            Log.i(TAG, "onStateChanged: playWhenReady=" + playWhenReady + ", playbackState=unknown");
                            break;
                    }

                }

                @Override
                public void onRepeatModeChanged(int i) {

                }

                @Override
                public void onShuffleModeEnabledChanged(boolean b) {

                }

                @Override
                public void onPlayerError (ExoPlaybackException e) {
                    Log.i(TAG, "onError");
                    e.printStackTrace();
                    // BehindLiveWindowException means a live stream has moved past the player's
                    // position; the source is rebuilt from contentUri, prepared with resetPosition
                    // false and resetState true, and playback resumes. Any other error is only
                    // logged.
                    if (e.getCause() instanceof BehindLiveWindowException) {
                        mPlayer.prepare(buildMediaSource(), false, true);
                        mPlayer.setPlayWhenReady(true);
                    }
                }

                @Override
                public void onPositionDiscontinuity(int i) {

                }

                @Override
                public void onSeekProcessed() {

                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

                }
            });
            mPlayerView.setPlayer(mPlayer);
            // Seeking to 0 before prepare() starts the video from its beginning.
            mPlayer.seekTo(0);

            mPlayer.prepare(buildMediaSource());
            mPlayer.setPlayWhenReady(nowPlay);

        }
    }

    /**
     * Order matters: the player is stopped and released, the field is nulled so isPlaying() and a
     * later play() see no player, then the view is emptied and detached.
     */
    private void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
            // Clears anything placed in the PlayerView's overlay frame before the view is dropped.
            mPlayerView.getOverlayFrameLayout().removeAllViews();
            // The view goes with its player, so a later play() adds one view, not a second.
            ((ViewGroup) mPlayerView.getParent()).removeView(mPlayerView);
        }
    }

    /**
     * Returns a new DataSource factory.
     *
     * @param useBandwidthMeter Whether to attach a new {@link DefaultBandwidthMeter} to the new
     *     DataSource factory.
     * @return A new DataSource factory.
     */
    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        // User agent built from the app context and MainActivity's class name; both factory
        // variants use it.
        String userAgent = Util.getUserAgent(mActivity, MainActivity.class.getName());
        if (useBandwidthMeter) {
            // A new DefaultBandwidthMeter per call, so bandwidth estimates are not shared between
            // sources.
            return new DefaultDataSourceFactory(mActivity, userAgent, new DefaultBandwidthMeter());
        } else {
            return new DefaultDataSourceFactory(mActivity, userAgent);
        }
    }

    private MediaSource buildMediaSource() {
        // inferContentType looks at the URI's path ending, e.g. .mpd gives DASH, .m3u8 HLS, .ism
        // SmoothStreaming, and anything else the progressive branch.
        int type = Util.inferContentType(contentUri);
        DataSource.Factory dataSourceFactory = buildDataSourceFactory(true);
        switch (type) {
            case C.TYPE_DASH:
                // For DASH and SmoothStreaming the metered factory loads the media chunks and the
                // unmetered one loads the manifest.
                return new DashMediaSource.Factory(
                        new DefaultDashChunkSource.Factory(dataSourceFactory),
                        buildDataSourceFactory(false))
                        .createMediaSource(contentUri);
            case C.TYPE_SS:
                return new SsMediaSource.Factory(
                        new DefaultSsChunkSource.Factory(dataSourceFactory),
                        buildDataSourceFactory(false))
                        .createMediaSource(contentUri);
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(contentUri);
            case C.TYPE_OTHER:
                return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(contentUri);
            default: {
                // Only reached if inferContentType returns a type outside the four handled above.
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }

    /**
     * Decodes an image from the app's assets; any failure while opening or decoding returns null
     * instead of throwing.
     */
    private Bitmap getBitmapFromAsset(String strName)
    {
        AssetManager assetManager = mActivity.getAssets();
        Bitmap bitmap = null;
        try
        {
            //从assets中获取文件
            bitmap = BitmapFactory.decodeStream(assetManager.open(strName));
        }
        catch(Exception e)
        {
            return null;
        }
        return bitmap;
    }
}
