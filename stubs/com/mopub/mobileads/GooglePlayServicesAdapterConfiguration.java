// Stand-in for the AdMob MoPub adapter's GooglePlayServicesAdapterConfiguration (not served): keeps
// the "npa" (non-personalized ads) value that the adapter adds to each AdMob request.
package com.mopub.mobileads;

import android.os.Bundle;

public class GooglePlayServicesAdapterConfiguration {

    private static final Bundle sNpaBundle = new Bundle();

    public static void setNpaBundle(String npa) {
        System.out.println("MoPub: AdMob adapter npa=" + npa);
        synchronized (sNpaBundle) {
            // Kept only, because no AdMob request here reads it.
            sNpaBundle.putString("npa", npa);
        }
    }
}
