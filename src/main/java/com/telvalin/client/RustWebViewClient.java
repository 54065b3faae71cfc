/*
 * WebViewClient that overrides only onPageStarted to remember the starting URL; every other
 * callback keeps WebViewClient's default behaviour.
 */
package com.telvalin.client;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class RustWebViewClient extends WebViewClient {
    /** The URL of the page that is loading; Ipc sends it with each message. */
    public String currentUrl = "about:blank";

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        currentUrl = url;
    }
}
