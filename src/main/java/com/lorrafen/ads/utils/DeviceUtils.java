/*
 * Reads device traits from a Context for ad events; each call queries current state and keeps
 * nothing.
 */
package com.lorrafen.ads.utils;

import android.content.Context;
import android.content.res.Configuration;

import androidx.annotation.NonNull;

import com.lorrafen.extensions.AppExtKt;
import com.lorrafen.web.ConnectionManager;

/**
 * Device values for ad events. Tablet and connection hand on to the shared Context.isTablet() and
 * ConnectionManager.connectionType.
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    public static boolean isTablet(@NonNull Context context) {
        return AppExtKt.isTablet(context);
    }

    /**
     * Active network type name, e.g. "WIFI" or "MOBILE", or "none" without an active network.
     */
    @NonNull
    public static String getConnection(@NonNull Context context) {
        // Returns whatever the ConnectionManager instance for this context reports at the moment
        // of the call.
        return ConnectionManager.getInstance(context).getConnectionType();
    }

    /**
     * "portrait" or "landscape" from the current configuration, else "unknown".
     */
    @NonNull
    public static String getOrientation(@NonNull Context context) {
        // The current configuration is read on every call, so the result follows rotation. An
        // undefined orientation value falls through to "unknown".
        switch (context.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                return "portrait";
            case Configuration.ORIENTATION_LANDSCAPE:
                return "landscape";
            default:
                return "unknown";
        }
    }
}
