/*
 * Bridges native code to a WebViewDialog shown over MainActivity. The public methods store layout
 * in fields and post all dialog work to mHandler, so creating, moving, navigating and dismissing
 * the dialog happen in call order on that handler's thread. At most one dialog is held in
 * mWebDialog, and each show variant dismisses the previous one before building a new one from the
 * stored loading text, close image and frame. The dialog's listeners call native methods to ask
 * whether a URL may load, to report a finished page and to report a back press. The finished-page
 * callback also caches canGoBack, so that value can be read without posting.
 */
package com.talrevex.common;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;

import com.talrevex.financialgeek.MainActivity;

public class WebViewDialogProxy {
    private static final String TAG = "WebViewDialogProxy";
    private MainActivity mActivity;
    private WebViewDialog mWebDialog;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that created
     * this proxy; every change to the dialog goes through it.
     */
    private Handler mHandler = new Handler();
    private String mLoadingText;
    private Drawable mCloseImage;
    /**
     * Frame in the caller's coordinates, before the status bar offset is added; all four stay zero
     * until setBounds or setPosition runs.
     */
    private int frameLeft = 0;
    private int frameTop = 0;
    private int frameWidth = 0;
    private int frameHeight = 0;
    /**
     * Updated only when a page finishes loading, so it reflects the last loaded page.
     */
    private boolean mCanGoBack = false;

    public WebViewDialogProxy(MainActivity iActivity, String iLoadingText, Drawable iCloseImage) {
        mActivity = iActivity;
        mLoadingText = iLoadingText;
        mCloseImage = iCloseImage;
        JNIInit();
    }

    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if(mWebDialog != null) {
            mHandler.post(new Runnable() {
                public void run() {
                    // Checked again because hide() may clear the dialog between posting this task
                    // and running it.
                    if(mWebDialog != null) {
                        mWebDialog.onActivityResult(requestCode, resultCode, data);
                    }
                }
            });
        }
    }

    public void show(final String iURL, final boolean bModal) {
        // Measured on the calling thread, while the frame fields are read when the task runs;
        // frameTop 100 with a 24-pixel bar places the dialog top at 124.
        final int statusBarH = mActivity.getStatusBarHeight();
        mHandler.post(new Runnable() {
            public void run() {
                // A dialog from an earlier call is closed before the new one replaces it.
                if(mWebDialog != null) {
                    mWebDialog.dismiss();
                }
                mWebDialog = new WebViewDialog(mActivity, iURL, bModal);
                mWebDialog.mLoadingText = mLoadingText;
                mWebDialog.mCloseDrawable = mCloseImage;
                mWebDialog.setBounds(frameLeft, frameTop + statusBarH, frameWidth, frameHeight);
                mWebDialog.setOnUrlLoadingListener(mUrlLoadingListener);
                mWebDialog.setOnUrlLoadedListener(mUrlLoadedListener);
                mWebDialog.setOnBackPressListener(mBackPressed);
                mWebDialog.show();
            }
        });
    }
    public void showHTMLString(final String iHTML, final boolean bModal) {
        final int statusBarH = mActivity.getStatusBarHeight();
        mHandler.post(new Runnable() {
            public void run() {
                if(mWebDialog != null) {
                    mWebDialog.dismiss();
                }
                // The dialog opens on about:blank, and the markup is handed to it only after
                // show().
                mWebDialog = new WebViewDialog(mActivity, "about:blank", bModal);
                mWebDialog.mLoadingText = mLoadingText;
                mWebDialog.mCloseDrawable = mCloseImage;
                mWebDialog.setBounds(frameLeft, frameTop + statusBarH, frameWidth, frameHeight);
                mWebDialog.setOnUrlLoadingListener(mUrlLoadingListener);
                mWebDialog.setOnUrlLoadedListener(mUrlLoadedListener);
                mWebDialog.setOnBackPressListener(mBackPressed);
                mWebDialog.show();
                mWebDialog.LoadHTMLString(iHTML);
            }
        });
    }
    public void submitForm(final String iURL, final String method, final String contentType, final byte[] iBody) {
        // Only the exact string "GET" takes this path; anything else, such as "POST" or "get",
        // goes through SubmitForm below.
        if(method.equals("GET")) {
            // For GET the body becomes the query string, decoded with the platform default
            // charset: iURL "page" with body "a=1" opens "page?a=1", and a null body opens
            // "page?".
            show(iURL + "?" + (iBody != null ? new String(iBody) : ""), false);
            return;
        }
        final int statusBarH = mActivity.getStatusBarHeight();
        mHandler.post(new Runnable() {
            public void run() {
                if(mWebDialog != null) {
                    mWebDialog.dismiss();
                }
                // Form submissions are always shown non-modal, whatever the caller wants.
                mWebDialog = new WebViewDialog(mActivity, iURL, false);
                mWebDialog.mLoadingText = mLoadingText;
                mWebDialog.mCloseDrawable = mCloseImage;
                mWebDialog.setBounds(frameLeft, frameTop + statusBarH, frameWidth, frameHeight);
                mWebDialog.setOnUrlLoadingListener(mUrlLoadingListener);
                mWebDialog.setOnUrlLoadedListener(mUrlLoadedListener);
                mWebDialog.setOnBackPressListener(mBackPressed);
                mWebDialog.show();
                // The body is passed only after show(), on the same posted task, so it reaches the
                // dialog that was just built.
                mWebDialog.SubmitForm(iBody);
            }
        });
    }

    public void hide() {
        mHandler.post(new Runnable() {
            public void run() {
                if(mWebDialog != null) {
                    mWebDialog.dismiss();
                    // Clearing the field lets later posted tasks skip the dialog and makes the
                    // next show variant build a fresh one.
                    mWebDialog = null;
                }
            }
        });
    }

    /**
     * The fields update at once, so a later show uses them even when no dialog exists yet; an open
     * dialog is resized by a posted task.
     */
    public void setBounds(int iFrameLeft, int iFrameTop, int iFrameWidth, int iFrameHeight) {
        frameLeft = iFrameLeft;
        frameTop = iFrameTop;
        frameWidth = iFrameWidth;
        frameHeight = iFrameHeight;
        final int statusBarH = mActivity.getStatusBarHeight();
        if(mWebDialog != null) {
            mHandler.post(new Runnable() {
                public void run() {
                    if(mWebDialog != null) {
                        mWebDialog.setBounds(frameLeft, frameTop + statusBarH, frameWidth, frameHeight);
                    }
                }
            });
        }
    }

    /**
     * Keeps the stored width and height and moves only the origin.
     */
    public void setPosition(int iFrameLeft, int iFrameTop) {
        frameLeft = iFrameLeft;
        frameTop = iFrameTop;
        final int statusBarH = mActivity.getStatusBarHeight();
        if(mWebDialog != null) {
            mHandler.post(new Runnable() {
                public void run() {
                    if(mWebDialog != null) {
                        mWebDialog.setPosition(frameLeft, frameTop + statusBarH);
                    }
                }
            });
        }
    }

    public boolean canGoBack() {
        // Returns the cached value without posting to the handler.
        return mCanGoBack;
    }

    public void goBack() {
        mHandler.post(new Runnable() {
            public void run() {
                if(mWebDialog != null) {
                    mWebDialog.goBack();
                }
            }
        });
    }

    public void openInBrowser(String url) {
        try {
            Uri webpage = Uri.parse(url);
            Intent myIntent = new Intent(Intent.ACTION_VIEW, webpage);
            mActivity.startActivity(myIntent);
        } catch (Exception ex) {
            // A malformed URL or no activity able to view it is caught and printed here; the
            // dialog is not involved.
            ex.printStackTrace();
        }
    }

    private native void JNIInit();

    /**
     * Asked for each URL the dialog reports; its answer is returned unchanged as isAllow's result.
     */
    private native boolean JNIisAllowLoadingURL(String url);
    private native void JNIFinishLoadingURL(String url, String title);
    private native void JNIButtonClick(String button);

    private WebViewDialog.OnUrlLoadingListener mUrlLoadingListener = new WebViewDialog.OnUrlLoadingListener() {
        @Override
        public boolean isAllow(WebView view, String url) {
            return JNIisAllowLoadingURL(url);
        }
    };

    private WebViewDialog.OnUrlLoadedListener mUrlLoadedListener = new WebViewDialog.OnUrlLoadedListener() {
        @Override
        public void onFinish(WebView view, String url, String ititle) {
            // Cached before native code is told, so a canGoBack() call made in response already
            // sees the new page's value.
            mCanGoBack = view.canGoBack();
            JNIFinishLoadingURL(url, ititle);
        }
    };

    private WebViewDialog.OnBackPressListener mBackPressed = new WebViewDialog.OnBackPressListener() {
        @Override
        public void onBack() {
            // The back press is only reported to native code as the "go_back" button; going back
            // in the page happens through goBack().
            JNIButtonClick("go_back");
        }
    };

    private View.OnClickListener mOnSwitchButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            JNIButtonClick("switch");
        }
    };

}
