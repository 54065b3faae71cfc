/*
 * Robolectric tests of MainActivity started from the launcher: the page in its WebView, the
 * keyboard inset sent to the page, push targets cached from taps and messages from the page's ipc
 * bridge. It also defines launch and pushPrefs, which the other test files use. launch idles the
 * main looper after setup, so work posted during start-up has run before a test checks anything.
 */
package com.telvalin.client

import android.content.Context
import android.content.Intent
import android.view.View

import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

/** Launches MainActivity as a device's launcher does, with the launcher intent the manifest names. */
fun launch(extras: Intent.() -> Unit = {}): MainActivity {
    val context = RuntimeEnvironment.getApplication()
    // !! fails the test when the manifest names no launcher activity; extras lets a test add push
    // extras to the intent.
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!.apply(extras)
    val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    ShadowLooper.idleMainLooper()
    return activity
}

/**
 * The preferences file where the tests find push tokens and pending push targets; they read and
 * clear it directly.
 */
fun pushPrefs() = RuntimeEnvironment.getApplication().getSharedPreferences("vox_push", Context.MODE_PRIVATE)

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launcherStartShowsTheStartPageInARustWebView() {
        val activity = launch()
        val content = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0)
        assertTrue(content is RustWebView)
        assertSame(content, activity.webView)
        assertEquals("http://tauri.localhost/", activity.webView.url)
        // Right after start, the page is sent an inset of 0: a global is set and an inset event is
        // fired.
        assertEquals("window.__voxImeInset=0;window.dispatchEvent(new Event('vox:ime-inset'));",
            shadowOf(activity.webView).lastEvaluatedJavascript)
    }

    @Test
    fun keyboardInsetAboveTheNavigationBarReachesThePage() {
        val activity = launch()
        val root = activity.findViewById<View>(android.R.id.content)!!
        fun apply(ime: Int) {
            ViewCompat.dispatchApplyWindowInsets(root, WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, ime))
                .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 48))
                .build())
            ShadowLooper.idleMainLooper()
        }
        // A 900 px keyboard over a 48 px navigation bar reaches the page as 900 - 48 = 852.
        apply(900)
        assertTrue(shadowOf(activity.webView).lastEvaluatedJavascript.startsWith("window.__voxImeInset=852;"))
        apply(0)
        assertTrue(shadowOf(activity.webView).lastEvaluatedJavascript.startsWith("window.__voxImeInset=0;"))
    }

    @Test
    fun pushIntentIsCachedOnceAndAZeroChannelIsNot() {
        val activity = launch {
            putExtra("vox_channel_id", 0L)
            putExtra("vox_room_id", 5L)
        }
        // A channel id of 0 counts as no target, so nothing is cached despite the room id.
        assertFalse(pushPrefs().contains("pending_room_id"))

        val intent = Intent(activity, MainActivity::class.java)
            .putExtra("vox_channel_id", 7L).putExtra("vox_room_id", 3L).putExtra("vox_is_dm", true)
        // A tap that reaches the running activity comes through onNewIntent and caches the
        // channel, the room and the DM flag.
        activity.onNewIntent(intent)
        assertEquals(7L, pushPrefs().getLong("pending_channel_id", 0))
        assertEquals(3L, pushPrefs().getLong("pending_room_id", 0))
        assertTrue(pushPrefs().getBoolean("pending_is_dm", false))

        pushPrefs().edit().clear().commit()
        // The same intent given again after clearing caches nothing, so an intent is acted on only
        // once.
        activity.onNewIntent(intent)
        assertFalse(pushPrefs().contains("pending_channel_id"))
    }

    @Test
    fun pageMessagesReachTheNativeCoreWithTheCurrentUrl() {
        val webView = launch().webView
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks()
        webView.loadUrl("http://tauri.localhost/rooms/3")
        ShadowLooper.idleMainLooper()
        val ipc = shadowOf(webView).getJavascriptInterface("ipc") as Ipc
        // A null message is dropped; only the second one is logged.
        ipc.postMessage(null)
        ipc.postMessage("{\"cmd\":\"send\"}")
        val logs = ShadowLog.getLogsForTag("VoxIpc")
        // Each log line is the URL of the page that had started, a space, then the message.
        assertEquals(listOf("http://tauri.localhost/rooms/3 {\"cmd\":\"send\"}"), logs.map { it.msg })
    }
}
