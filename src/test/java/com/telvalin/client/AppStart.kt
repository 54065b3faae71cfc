/*
 * Asserts nothing, so it passes whenever launch succeeds; its output is the page URL, the last
 * script evaluated in the page and every entry in the push preferences.
 */
package com.telvalin.client

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start under Robolectric (README): launches the manifest's launcher activity with the
 * launcher intent, as a device's launcher does, and prints what the app then holds. Its name keeps
 * it out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val activity = launch()
        println("page: ${activity.webView.url}")
        println("evaluated in the page: ${shadowOf(activity.webView).lastEvaluatedJavascript}")
        println("vox_push: ${pushPrefs().all}")
    }
}
