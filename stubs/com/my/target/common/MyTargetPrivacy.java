// Stand-in for the myTarget SDK's MyTargetPrivacy (not served): keeps the user consent it is
// given and prints it.
package com.my.target.common;

public class MyTargetPrivacy {

    private static volatile boolean userConsent;

    public static void setUserConsent(boolean consent) {
        System.out.println("MyTargetPrivacy setUserConsent " + consent);
        userConsent = consent;
    }
}
