/*
 * Writes consent values to a private preferences file, with one key for the granted flag and one
 * for the consent string. Each setter logs its value and then applies its single change, so the
 * two values can be set independently of each other.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.util.Log;

/**
 * Keeps the consent given for Inneractive in the app's preferences, so it outlasts the process.
 */
@SuppressWarnings("unused")
public class InneractiveRouter {

    private static final String PREFS_NAME = "com.mopub.mobileads.InneractiveRouter";
    private static final String KEY_GDPR_CONSENT = "gdpr_consent";
    private static final String KEY_GDPR_CONSENT_STRING = "gdpr_consent_string";

    public static void setGdprConsent(Context context, boolean consent) {
        Log.i("EBAds", String.format("[SDK] Sending bool consent to Inneractive: %s", consent ? "grant" : "revoke"));
        // apply() changes the values in memory at once and writes them to disk in the background.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_GDPR_CONSENT, consent)
                .apply();
    }

    public static void setGdprConsentString(Context context, String consentString) {
        Log.i("EBAds", String.format("[SDK] Sending IAB consent to Inneractive: [%s]", consentString));
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_GDPR_CONSENT_STRING, consentString)
                .apply();
    }

}
