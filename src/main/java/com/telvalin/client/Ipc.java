/*
 * Lets page JavaScript call postMessage; each non-null message is passed, with the web view
 * client's current URL, to the native ipc function in vox_client_lib.
 */
package com.telvalin.client;

import android.webkit.JavascriptInterface;

public final class Ipc {
    public final RustWebViewClient webViewClient;

    static {
        System.loadLibrary("vox_client_lib");
    }

    public Ipc(RustWebViewClient webViewClient) {
        this.webViewClient = webViewClient;
    }

    private native void ipc(String url, String message);

    @JavascriptInterface
    public final void postMessage(String message) {
        if (message != null) {
            ipc(webViewClient.currentUrl, message);
        }
    }
}
