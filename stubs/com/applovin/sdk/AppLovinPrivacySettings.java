// Stand-in for the AppLovin SDK's AppLovinPrivacySettings (not served): keeps the user consent it
// is given and prints it.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {

    private static volatile boolean hasUserConsent;

    public static void setHasUserConsent(boolean consent, Context context) {
        System.out.println("AppLovinPrivacySettings setHasUserConsent " + consent);
        hasUserConsent = consent;
    }
}
