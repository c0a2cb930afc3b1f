/*
 * Starts the app: the native library loads when the class loads, then onCreate builds the five
 * proxies, each holding this activity. Permission, version and status-bar helpers are offered to
 * them. Permission results are routed to the notification and recorder proxies and activity
 * results to the web dialog proxy, so work those proxies began through the activity can finish.
 */
package com.talrevex.financialgeek;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.talrevex.common.AudioPlayerProxy;
import com.talrevex.common.AudioRecorderProxy;
import com.talrevex.common.VideoPlayDialogProxy;
import com.talrevex.common.WebViewDialogProxy;

/**
 * The start: loads the native core and hands it the proxies it drives. The proxies post their UI
 * work to handlers of the thread that builds them, so they are built here, on the main thread.
 */
public class MainActivity extends Activity {
    static {
        // Runs once per class loader, before onCreate, so the library is in place before any proxy
        // is built.
        System.loadLibrary("financialgeek");
    }

    AppNotifProxy mAppNotifProxy;
    AudioPlayerProxy mAudioPlayerProxy;
    AudioRecorderProxy mAudioRecorderProxy;
    VideoPlayDialogProxy mVideoPlayDialogProxy;
    WebViewDialogProxy mWebViewDialogProxy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // StartTest expects the core's JNIInit lines in exactly this construction order.
        mAppNotifProxy = new AppNotifProxy(this);
        mAudioPlayerProxy = new AudioPlayerProxy(this);
        mAudioRecorderProxy = new AudioRecorderProxy(this);
        mVideoPlayDialogProxy = new VideoPlayDialogProxy(this);
        // The loading text and close image are resolved once here, from the activity's resources.
        mWebViewDialogProxy = new WebViewDialogProxy(this, getString(R.string.loading),
                getResources().getDrawable(R.drawable.icon_close));
    }

    public boolean isMarshmallow() {
        // API 23, from which dangerous permissions are granted at run time.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermission(String permission, int requestCode) {
        ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
    }

    public boolean shouldShowRequestPermission(String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
    }

    public int getStatusBarHeight() {
        // Looks up the platform's status_bar_height dimen by name and yields 0 when there is none;
        // MediaTest expects the video dialog's y to be shifted by this value.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : 0;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both proxies get every result, so each must tell its own requests apart by requestCode.
        mAppNotifProxy.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mAudioRecorderProxy.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the web dialog proxy receives activity results.
        mWebViewDialogProxy.onActivityResult(requestCode, resultCode, data);
    }
}
