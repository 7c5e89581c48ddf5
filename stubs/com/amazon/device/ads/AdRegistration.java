// Stand-in for the Amazon Publisher Services SDK's AdRegistration (not served): keeps the app key,
// MRAID policy and logging/testing flags it is given; the SDK counts as initialized once
// getInstance was called (bids need a non-empty app key, see DTBAdRequest). Prints each call.
package com.amazon.device.ads;

import android.content.Context;
import android.text.TextUtils;

public class AdRegistration {

    private static volatile AdRegistration instance;
    private static volatile MRAIDPolicy mraidPolicy;
    private static volatile boolean logging;
    private static volatile boolean testing;

    final String appKey;

    private AdRegistration(String appKey) {
        this.appKey = appKey;
    }

    public static synchronized AdRegistration getInstance(String appKey, Context context) {
        System.out.println("AdRegistration getInstance " + appKey);
        if (instance == null || !TextUtils.equals(instance.appKey, appKey)) {
            instance = new AdRegistration(appKey);
        }
        return instance;
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    public static void setMRAIDPolicy(MRAIDPolicy policy) {
        System.out.println("AdRegistration setMRAIDPolicy " + policy);
        mraidPolicy = policy;
    }

    public static void enableLogging(boolean enable) {
        System.out.println("AdRegistration enableLogging " + enable);
        logging = enable;
    }

    public static void enableTesting(boolean enable) {
        System.out.println("AdRegistration enableTesting " + enable);
        testing = enable;
    }

    static AdRegistration current() {
        return instance;
    }

    static boolean isTesting() {
        return testing;
    }
}
