/*
 * Shows a web page in a translucent, title-less dialog whose window can be placed and sized in
 * screen pixels. The constructor only records the URL and the modal flag. onCreate runs on the
 * first show(): it builds a frame holding the WebView, a centred loading text and a top-right
 * close image, then loads the URL. Because of that, mLoadingText and mCloseDrawable must be set
 * before showing, and LoadHTMLString, SubmitForm and goBack need mWebView to exist. Navigation,
 * page-finished and back/close events go out through three optional listeners. A file chooser the
 * page opens is started on the owning MainActivity, and the picked file reaches the page when
 * onActivityResult is called with that result.
 */
package com.talrevex.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrevex.financialgeek.MainActivity;

/**
 * A translucent, title-less dialog that shows a web page at arbitrary screen coordinates, with a
 * loading text while a page loads and a close button. A non-modal dialog lets touches outside it
 * reach the activity.
 */
public class WebViewDialog extends Dialog {

    public static final int DEFAULT_THEME = android.R.style.Theme_Translucent_NoTitleBar;
    /**
     * The activity result is recognised by this code alone, so any other startActivityForResult on
     * the same activity needs a different code.
     */
    private static final int FILE_CHOOSER_REQUEST_CODE = 10;
    private final String TAG = "WebViewDialog";

    /**
     * Consulted for each navigation the page starts; returning false cancels it, and with no
     * listener set every URL loads.
     */
    public interface OnUrlLoadingListener
    {
        public boolean isAllow(WebView view, String url);
    }

    /**
     * Called after each page finishes loading, with the title the WebView reports at that moment.
     */
    public interface OnUrlLoadedListener
    {
        public void onFinish(WebView view, String url, String title);
    }

    /**
     * onBackPressed only forwards to this listener, so without one neither Back nor the close
     * image dismisses the dialog.
     */
    public interface OnBackPressListener
    {
        public void onBack();
    }

    /**
     * Set by the proxy before show().
     */
    public String mLoadingText;
    public Drawable mCloseDrawable;

    private MainActivity mActivity;
    private String mUrl;
    private boolean mModal;
    private WebView mWebView;
    private TextView mLoadingView;
    /**
     * Held between onShowFileChooser and onActivityResult and null otherwise; a second chooser
     * opened before the first returns replaces the held callback.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    private OnUrlLoadingListener onUrlLoadingListener;
    private OnUrlLoadedListener onUrlLoadedListener;
    private OnBackPressListener onBackPressListener;

    public void setOnUrlLoadingListener(OnUrlLoadingListener listener)
    {
        onUrlLoadingListener = listener;
    }

    public void setOnUrlLoadedListener(OnUrlLoadedListener listener)
    {
        onUrlLoadedListener = listener;
    }

    public void setOnBackPressListener(OnBackPressListener listener)
    {
        onBackPressListener = listener;
    }

    public WebViewDialog(MainActivity activity, String url, boolean modal) {
        super(activity, DEFAULT_THEME);
        mActivity = activity;
        mUrl = url;
        mModal = modal;
        // Window features must be requested before a content view is set, which here happens later
        // in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (!mModal) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        }
        FrameLayout layout = new FrameLayout(getContext());

        mWebView = new WebView(getContext());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the navigation.
                return onUrlLoadingListener != null && !onUrlLoadingListener.isAllow(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                // mLoadingView is assigned further down in onCreate, but loading starts only at
                // the end of onCreate, so the view exists by the time this runs.
                mLoadingView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mLoadingView.setVisibility(View.GONE);
                if (onUrlLoadedListener != null)
                    onUrlLoadedListener.onFinish(view, url, view.getTitle());
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // Keeping the callback and returning true tells the WebView that the app will
                // answer later through onReceiveValue.
                mFilePathCallback = filePathCallback;
                // The intent is built from the page's accept types and options.
                mActivity.startActivityForResult(fileChooserParams.createIntent(), FILE_CHOOSER_REQUEST_CODE);
                return true;
            }
        });
        layout.addView(mWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mLoadingView = new TextView(getContext());
        mLoadingView.setText(mLoadingText);
        mLoadingView.setGravity(Gravity.CENTER);
        // Hidden until onPageStarted; added after the WebView so it draws above it.
        mLoadingView.setVisibility(View.GONE);
        layout.addView(mLoadingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        ImageView closeView = new ImageView(getContext());
        closeView.setImageDrawable(mCloseDrawable);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The close image behaves exactly like Back: it only notifies the back listener.
                onBackPressed();
            }
        });
        layout.addView(closeView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));

        setContentView(layout);
        // Loading starts last, after the content is set, because the client callbacks above use
        // mLoadingView.
        mWebView.loadUrl(mUrl);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back by itself never dismisses the dialog.
        Log.i(TAG, "onbackpressed");
        if (onBackPressListener != null)
            onBackPressListener.onBack();
    }

    /**
     * As VideoPlayDialog.setBounds: a width or height of 0 or less fills the screen.
     */
    public void setBounds(int x, int y, int w, int h)
    {
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.x = x;
        layoutParams.y = y;
        // Top-left gravity makes x and y pixel offsets from the screen's top-left corner; for
        // example, setBounds(10, 20, 300, 0) gives a 300 px wide window at (10, 20) that is as
        // tall as the screen allows.
        layoutParams.gravity = Gravity.NO_GRAVITY | Gravity.TOP | Gravity.LEFT;
        layoutParams.width = ((w <= 0) ? WindowManager.LayoutParams.MATCH_PARENT : w);
        layoutParams.height = ((h <= 0) ? WindowManager.LayoutParams.MATCH_PARENT : h);
        getWindow().setAttributes(layoutParams);
    }

    public void setPosition(int x, int y)
    {
        // Only moves the window; x and y count from whatever gravity it has, which is top-left
        // only after setBounds.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.x = x;
        layoutParams.y = y;
        getWindow().setAttributes(layoutParams);
    }

    public void LoadHTMLString(String html)
    {
        // With a null base URL the content loads as about:blank, and the text is read as UTF-8
        // HTML.
        mWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    public void SubmitForm(byte[] body)
    {
        // Posts to the URL given to the constructor, not to the page currently shown, with the
        // bytes as the request body.
        mWebView.postUrl(mUrl, body);
    }

    public void goBack()
    {
        // Does nothing when there is no earlier page in the history.
        if (mWebView.canGoBack())
            mWebView.goBack();
    }

    /**
     * Hands the file picked in the chooser that the page opened back to the page; a cancelled
     * pick hands back null, which lets the page open the chooser again.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == FILE_CHOOSER_REQUEST_CODE && mFilePathCallback != null) {
            // A cancelled result, or one without data, yields null.
            Uri picked = (resultCode == Activity.RESULT_OK && data != null) ? data.getData() : null;
            mFilePathCallback.onReceiveValue(picked != null ? new Uri[]{picked} : null);
            // Cleared so that a later result with the same code does not reach a callback already
            // answered.
            mFilePathCallback = null;
        }
    }
}
