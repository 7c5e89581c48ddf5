// Stand-in for the Adjust SDK's Adjust (not served): prints each call it receives; on onCreate it
// makes the device's adid once (a random UUID, hex) and keeps it in the app's SharedPreferences.
package com.adjust.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class Adjust {

    private static final String PREFS = "com.adjust.sdk";
    private static final String KEY_ADID = "adid";

    private static AdjustConfig config;
    private static String adid;

    public static synchronized void onCreate(AdjustConfig adjustConfig) {
        System.out.println("Adjust onCreate " + adjustConfig);
        config = adjustConfig;
        SharedPreferences prefs = adjustConfig.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        adid = prefs.getString(KEY_ADID, null);
        if (adid == null) {
            // The adid is made locally and at once here, whereas the Adjust SDK receives it from
            // its backend after the install is tracked.
            adid = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_ADID, adid).commit();
        }
    }

    public static void onResume() {
        System.out.println("Adjust onResume");
    }

    public static void onPause() {
        System.out.println("Adjust onPause");
    }

    public static void trackEvent(AdjustEvent event) {
        System.out.println("Adjust trackEvent " + event.eventToken + " " + event.callbackParameters);
    }

    /**
     * The SDK is enabled once it was created by onCreate.
     */
    public static synchronized boolean isEnabled() {
        return config != null;
    }

    /**
     * Null until onCreate.
     */
    public static synchronized String getAdid() {
        System.out.println("Adjust getAdid " + adid);
        return adid;
    }
}
