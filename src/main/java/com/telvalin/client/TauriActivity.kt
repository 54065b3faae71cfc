/*
 * Abstract base for the page's activity: each onCreate builds a new view and loads the start page
 * again, since savedInstanceState goes only to super.onCreate.
 */
package com.telvalin.client

import android.os.Bundle

import base.BaseActivity

/** Hosts the page: a RustWebView as the content view, loading the app's start page. */
abstract class TauriActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = RustWebView(this)
        setContentView(view)
        view.loadUrl("http://tauri.localhost/")
        onWebViewReady(view)
    }

    /** Called once the WebView is the content view and its start page is loading. */
    open fun onWebViewReady(view: RustWebView) {}
}
