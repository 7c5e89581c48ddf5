// Stand-in for Google Play services' GoogleApiAvailabilityLight (not served): the stand-in Play
// services (the ad id provider beside it) are part of this build, so they are available unless the
// device lacks them: the ad id provider's "services_missing" flag (off unless set there).
package com.google.android.gms.common;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class GoogleApiAvailabilityLight {

    private static final GoogleApiAvailabilityLight INSTANCE = new GoogleApiAvailabilityLight();

    public static GoogleApiAvailabilityLight getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return context.getSharedPreferences(AdvertisingIdClient.PREFS, Context.MODE_PRIVATE)
                .getBoolean("services_missing", false) ? ConnectionResult.SERVICE_MISSING : ConnectionResult.SUCCESS;
    }

    public String getErrorString(int errorCode) {
        // Only SUCCESS is named here; Play services also names known codes, e.g. SERVICE_MISSING.
        return errorCode == ConnectionResult.SUCCESS ? "SUCCESS" : "UNKNOWN_ERROR_CODE(" + errorCode + ")";
    }
}
