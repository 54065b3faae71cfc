package com.telvalin.client;

import android.text.TextUtils;

public final class Logger {
    public static final class Companion {
        /** "Tauri", followed by the given parts separated by slashes. */
        public static String userAgent(String... versions) {
            // With no parts the result is bare "Tauri"; ("1", "2") gives "Tauri/1/2".
            if (versions.length == 0) {
                return "Tauri";
            }
            return "Tauri/" + TextUtils.join("/", versions);
        }
    }
}
