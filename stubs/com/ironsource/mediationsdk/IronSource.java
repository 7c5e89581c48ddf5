// Stand-in for the IronSource mediation SDK's IronSource (not served): keeps the consent it is
// given and prints it.
package com.ironsource.mediationsdk;

public class IronSource {

    private static volatile boolean consent;

    public static void setConsent(boolean consent) {
        System.out.println("IronSource setConsent " + consent);
        // Only stored and printed, while IronSource passes consent on to its mediated networks.
        IronSource.consent = consent;
    }
}
