package com.telvalin.client;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public final class PermissionHelper {
    /**
     * True when every one of [permissions] is already granted; false as soon as
     * one is not, without prompting.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        // An empty array yields true. The loop stops at the first permission not granted.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
