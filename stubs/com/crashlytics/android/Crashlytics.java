// Stand-in for Fabric Crashlytics (not served): prints the logs and the user id it receives.
package com.crashlytics.android;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    /**
     * The kit Fabric was started with, or null before Fabric.with.
     */
    public static Crashlytics getInstance() {
        return Fabric.getKit(Crashlytics.class);
    }

    public static void setUserIdentifier(String identifier) {
        System.out.println("Crashlytics setUserIdentifier " + identifier);
    }

    public static void log(String msg) {
        System.out.println("Crashlytics log " + msg);
    }

    public static void log(int priority, String tag, String msg) {
        System.out.println("Crashlytics log " + priority + " " + tag + " " + msg);
    }

    @Override
    public String toString() {
        return "Crashlytics";
    }
}
