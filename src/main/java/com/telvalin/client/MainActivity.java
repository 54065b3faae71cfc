/*
 * On start it turns on edge-to-edge, tracks how far the keyboard covers the content, records
 * channel details from notification intents, and saves the push token. The SharedPreferences file
 * "vox_push" is the shared store for the token and the pending channel. dispatchImeInset runs both
 * when insets change and when the WebView becomes ready, because either can come first; until
 * webView is set it does nothing.
 */
package com.telvalin.client;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.activity.EdgeToEdge;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.firebase.messaging.FirebaseMessaging;

public final class MainActivity extends TauriActivity {
    public static final int defaultInset = 0;

    public WebView webView;

    public int imeInset;

    // Edge-to-edge with the default system bar styles, set up before super.onCreate().
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);

        super.onCreate(savedInstanceState);

        View root = findViewById(android.R.id.content);
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            // Part of the keyboard that covers the content above the navigation bar.
            int imeBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
            int navBottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
            // For a 900 px keyboard over a 48 px navigation bar this gives 852; with the keyboard
            // hidden it gives 0 - 48 = -48, which is clamped to 0.
            imeInset = Math.max(imeBottom - navBottom, 0);
            dispatchImeInset();
            // The insets are returned unconsumed, so other views still receive them.
            return insets;
        });

        // This handles the intent that launched the activity; onNewIntent handles later ones.
        handlePushIntent(getIntent());

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                return;
            }
            // A new token overwrites the stored one; a failed task keeps whatever was saved
            // before.
            String token = task.getResult();
            getSharedPreferences("vox_push", Context.MODE_PRIVATE).edit()
                    .putString("push_token", token)
                    .apply();
        });
    }

    // Called with a new intent while the activity is already running.
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handlePushIntent(intent);
    }

    @Override
    public final void onWebViewReady(RustWebView view) {
        webView = view;
        dispatchImeInset();
    }

    /** Caches push-notification extras in SharedPreferences for the WebView to read. */
    public final void handlePushIntent(Intent intent) {
        if (!intent.hasExtra("vox_channel_id")) {
            return;
        }
        // A missing ID reads as 0, so 0 means "none" for both IDs.
        long channelId = intent.getLongExtra("vox_channel_id", 0L);
        long roomId = intent.getLongExtra("vox_room_id", 0L);
        boolean isDm = intent.getBooleanExtra("vox_is_dm", false);
        // The activity was launched by an intent whose channel ID is 0, so nothing is stored.
        if (channelId == 0L) {
            return;
        }

        getSharedPreferences("vox_push", Context.MODE_PRIVATE).edit()
                .putLong("pending_channel_id", channelId)
                .putLong("pending_room_id", roomId)
                .putBoolean("pending_is_dm", isDm)
                .apply();

        // Once the extra is removed, calling this again on the same Intent object stops at the
        // hasExtra check, so the channel is not stored twice.
        intent.removeExtra("vox_channel_id");
    }

    // Sends the current IME inset to the page.
    public final void dispatchImeInset() {
        WebView w = webView;
        if (w == null) {
            return;
        }
        String js = "window.__voxImeInset=" + imeInset + ";window.dispatchEvent(new Event('vox:ime-inset'));";
        // The script text is built before post, so it carries the inset at call time; post runs it
        // on the view's thread.
        w.post(() -> w.evaluateJavascript(js, null));
    }
}
