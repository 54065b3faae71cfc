/*
 * WebView configured in its constructor, so JavaScript, the client and the bridge are in place
 * before the first load.
 */
package com.telvalin.client

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView

/** The page's WebView: JavaScript on, a RustWebViewClient, and the `ipc` bridge to the native core. */
@SuppressLint("SetJavaScriptEnabled")
class RustWebView(context: Context) : WebView(context) {
    init {
        settings.javaScriptEnabled = true
        val client = RustWebViewClient()
        webViewClient = client
        // The page sees this object as the global ipc.
        addJavascriptInterface(Ipc(client), "ipc")
    }
}
