/*
 * Stands between native code and VideoPlayDialog, keeping at most one dialog at a time. show(),
 * hide(), setBounds() and rotateScreen() post their window work through a Handler bound to the
 * thread that built this object, while isPlaying() reads the dialog directly. The last rectangle
 * from setBounds() is kept and applied, shifted down by the status bar height, to each dialog
 * show() creates. Back key and close icon both lead to hide(), which calls JNIonClosed, returns
 * the activity to portrait and dismisses the dialog.
 */
package com.talrevex.common;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageButton;

import com.talrevex.financialgeek.MainActivity;

public class VideoPlayDialogProxy  {
    private VideoPlayDialog mVideoDialog;
    private MainActivity mActivity;
    private ImageButton mHideButton;
    private final static String TAG = "VideoPlayDialogProxy";
    private int frameLeft = 0;
    private int frameTop = 0;
    private int frameWidth = 0;
    private int frameHeight = 0;
    /**
     * Bound to the looper of the constructing thread; dialog and orientation changes run there.
     */
    private Handler mHandler = new Handler();
    /**
     * One listener handed to every dialog, sending both back and close to hide().
     */
    private VideoPlayDialog.OnBackPressListener mBackPressed = new VideoPlayDialog.OnBackPressListener()
    {
        @Override
        public void onBack() {
        Log.i(TAG, "back pressed");
        hide();
        }
    };

    public VideoPlayDialogProxy(MainActivity mainActivity) {
        mActivity = mainActivity;
        JNIInit();
    }


    public void show(final String videoPath, final boolean isFullScreen)
    {
        // Read on the calling thread; adding it to frameTop measures the frame's top from below
        // the status bar, e.g. frameTop 100 with a 75-pixel bar places the window at y 175.
        final int statusBarH = mActivity.getStatusBarHeight();

         mHandler.post(new Runnable() {
           @Override
            public void run(){
               // Dismissing the previous dialog releases its player, so two videos never play at
               // once.
               if (mVideoDialog != null)
                   mVideoDialog.dismiss();
               mVideoDialog = new VideoPlayDialog(mActivity);
                // Bounds are set before play() and show() so the window opens at its final
                // rectangle.
                mVideoDialog.setBounds(frameLeft, frameTop+statusBarH, frameWidth, frameHeight);
                mVideoDialog.setOnBackPressListener(mBackPressed);
                mVideoDialog.play(videoPath);
                mVideoDialog.show();
            }

        });
    }

    public void hide()
    {
        // Runs at once on the calling thread, ahead of the posted dismissal.
        JNIonClosed();
        mHandler.post(new Runnable() {
            public void run(){
                // Forces portrait back, undoing any landscape set by rotateScreen().
                if( mActivity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                if (mVideoDialog != null) {
                    mVideoDialog.dismiss();
                    mVideoDialog = null;
                }
            }
        });
    }

    /**
     * Not posted to the Handler, so it reads the dialog on whichever thread calls it.
     */
    public boolean isPlaying(){
        if (mVideoDialog != null)
            return mVideoDialog.isPlaying();
        else
            return false;
    }

    /**
     * The fields are stored at once for the next show(); an open dialog is moved on the Handler,
     * where the null test repeats because hide() may have cleared it in between.
     */
    public void setBounds( int x , int y , int w , int h)
    {
        frameLeft = x;
        frameTop = y;
        frameWidth = w;
        frameHeight = h;
        final int statusBarH = mActivity.getStatusBarHeight();
        if(mVideoDialog!=null) {
            mHandler.post(new Runnable() {

                public void run() {
                    if (mVideoDialog != null) {
                        mVideoDialog.setBounds(frameLeft, frameTop + statusBarH, frameWidth, frameHeight);
                    }
                }

            });
        }
    }

    /**
     * Hands the path to another app through an ACTION_VIEW intent with a video MIME type instead
     * of using the dialog; startActivity throws if no app can handle it.
     */
    public void showInNative(final String videoPath)
    {
        Uri intentUri = Uri.parse(videoPath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(intentUri, "video/*");
        mActivity.startActivity(intent);
    }

    public void rotateScreen()
    {
        // Switches between portrait and landscape; hide() brings portrait back.
        mHandler.post(new Runnable() {
            public void run(){
                if( mActivity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                else
                    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        });
    }

    private native void JNIonError(String videoPath);

    private native void JNIInit();

    private native void JNIonClosed();


}
