// Stand-in for the Yandex Mobile Ads SDK's MobileAds (not served): keeps the user consent it is
// given and prints it.
package com.yandex.mobile.ads;

public class MobileAds {

    private static volatile boolean userConsent;

    public static void setUserConsent(boolean consent) {
        System.out.println("Yandex MobileAds setUserConsent " + consent);
        userConsent = consent;
    }
}
