// Stand-in for Google Play services' AdvertisingIdClient (not served): makes the advertising id
// once (a random UUID) and keeps it in the app's SharedPreferences, as the device service keeps it;
// the Limit Ad Tracking flag is read from the same place (off unless set there).
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {

    public static final String PREFS = "com.google.android.gms.ads.identifier";
    private static final String KEY_ID = "adid";
    private static final String KEY_LAT = "limit_ad_tracking";

    public static synchronized Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        // No main-thread check here; Play services' call throws IllegalStateException on the main
        // thread.
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_ID, id).commit();
        }
        Info info = new Info(id, prefs.getBoolean(KEY_LAT, false));
        System.out.println("AdvertisingIdClient getAdvertisingIdInfo " + info);
        return info;
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }

        @Override
        public String toString() {
            return "{" + id + "}" + limitAdTrackingEnabled;
        }
    }
}
