/*
 * Robolectric tests drive the activity's WebViewDialogProxy and check, through shadows, the dialog
 * and WebView it shows: placement, loading, navigation reports, form submission and file picking.
 * Each test calls a proxy method, then open() to let queued work run and pick up the newest dialog
 * and its WebView. Calls the WebView client made toward the core are checked as text lines in
 * core().
 */
package com.talrevex.financialgeek;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.talrevex.common.WebViewDialogProxy;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

public class WebDialogTest extends AppTest {
    private Dialog dialog;
    private WebView webView;

    /**
     * Runs queued work first, so the dialog the proxy showed exists before getLatestDialog reads
     * it; later calls replace the dialog and webView fields.
     */
    private ShadowWebView open() throws Exception {
        idle();
        dialog = ShadowDialog.getLatestDialog();
        webView = field(dialog, "mWebView");
        return shadowOf(webView);
    }

    @Test
    public void showNavigateAndHide() throws Exception {
        WebViewDialogProxy proxy = activity.mWebViewDialogProxy;
        proxy.setBounds(10, 100, 300, 400);
        proxy.show("https://example.com/a", true);
        ShadowWebView page = open();
        assertTrue(dialog.isShowing());
        assertEquals("https://example.com/a", page.getLastLoadedUrl());
        WindowManager.LayoutParams bounds = dialog.getWindow().getAttributes();
        assertEquals(10, bounds.x);
        // Only y is shifted by the status bar height: 100 becomes 100 plus that height, while x
        // stays 10.
        assertEquals(100 + activity.getStatusBarHeight(), bounds.y);
        assertEquals(300, bounds.width);
        assertEquals(400, bounds.height);
        // setPosition moves only the origin; width keeps the 300 set by setBounds.
        proxy.setPosition(5, 6);
        idle();
        assertEquals(6 + activity.getStatusBarHeight(), dialog.getWindow().getAttributes().y);
        assertEquals(300, dialog.getWindow().getAttributes().width);

        // The core allows the navigation, so the WebView goes on with it.
        assertFalse(page.getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.com/b"));
        assertTrue(core().contains("WebViewDialogProxy.JNIisAllowLoadingURL(https://example.com/b)"));
        // Makes the shadow report canGoBack, which is what proxy.canGoBack relies on here.
        page.setCanGoBack(true);
        page.getWebViewClient().onPageFinished(webView, "https://example.com/b");
        // The finish report carries both the URL and the current page title.
        assertTrue(core().contains("WebViewDialogProxy.JNIFinishLoadingURL(https://example.com/b, " + webView.getTitle() + ")"));
        assertTrue(proxy.canGoBack());
        proxy.goBack();
        idle();
        assertEquals(1, page.getGoBackInvocations());

        // A back press goes to the core as a go_back button click rather than being checked as
        // WebView navigation.
        dialog.onBackPressed();
        assertTrue(core().contains("WebViewDialogProxy.JNIButtonClick(go_back)"));
        proxy.hide();
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void htmlAndForms() throws Exception {
        WebViewDialogProxy proxy = activity.mWebViewDialogProxy;
        proxy.showHTMLString("<p>hi</p>", false);
        assertEquals("<p>hi</p>", open().getLastLoadDataWithBaseURL().data);
        Dialog html = dialog;

        proxy.submitForm("https://example.com/f", "GET", "application/x-www-form-urlencoded", "a=1".getBytes());
        assertEquals("https://example.com/f?a=1", open().getLastLoadedUrl());
        // The new dialog replaces the one still open.
        assertFalse(html.isShowing());

        // For POST only a newly shown dialog is checked, not the loaded URL or body.
        proxy.submitForm("https://example.com/f", "POST", "application/x-www-form-urlencoded", "a=2".getBytes());
        open();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void aPickedFileGoesBackToThePage() throws Exception {
        WebViewDialogProxy proxy = activity.mWebViewDialogProxy;
        proxy.show("https://example.com/upload", false);
        ShadowWebView page = open();
        // A one-slot array, because the lambda cannot assign a local; it holds the last value
        // delivered.
        final Uri[][] picked = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> picked[0] = value;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
        // Returning true means the client keeps the callback and starts the chooser intent for a
        // result.
        assertTrue(page.getWebChromeClient().onShowFileChooser(webView, callback, params));
        Intent chooser = shadowActivity().getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());

        Uri file = Uri.parse("content://files/1");
        shadowActivity().receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        idle();
        assertArrayEquals(new Uri[]{file}, picked[0]);

        page.getWebChromeClient().onShowFileChooser(webView, callback, params);
        Intent again = shadowActivity().getNextStartedActivityForResult().intent;
        // A cancelled pick delivers null, replacing the earlier array.
        shadowActivity().receiveResult(again, Activity.RESULT_CANCELED, null);
        idle();
        assertNull(picked[0]);
    }
}
