/*
 * Static writer over the app's default SharedPreferences. Every setter opens an editor and applies
 * a single key, so other readers see the value in memory at once while the disk write happens
 * asynchronously. Only the consent string is read back, and it reads as "" when absent.
 */
package com.lorrafen.consent.iab;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

/**
 * Stores the IAB consent values under the standard IAB keys in the default shared preferences,
 * where ad network SDKs read them.
 */
public final class IABConsentStorage {

    private static final String CMP_PRESENT = "IABConsent_CMPPresent";
    private static final String SUBJECT_TO_GDPR = "IABConsent_SubjectToGDPR";
    private static final String CONSENT_STRING = "IABConsent_ConsentString";
    private static final String PARSED_PURPOSE_CONSENTS = "IABConsent_ParsedPurposeConsents";
    private static final String PARSED_VENDOR_CONSENTS = "IABConsent_ParsedVendorConsents";

    private IABConsentStorage() {
    }

    public static void setCmpPresentValue(@NonNull Context context, boolean value) {
        getPreferences(context).edit().putBoolean(CMP_PRESENT, value).apply();
    }

    public static void setSubjectToGdpr(@NonNull Context context, @NonNull IABSubjectToGdpr value) {
        // The enum is stored in its string form from getValue(), not as a boolean.
        getPreferences(context).edit().putString(SUBJECT_TO_GDPR, value.getValue()).apply();
    }

    /**
     * Passing null removes the key in SharedPreferences, after which getConsentString returns "".
     */
    public static void setConsentString(@NonNull Context context, String value) {
        getPreferences(context).edit().putString(CONSENT_STRING, value).apply();
    }

    public static String getConsentString(@NonNull Context context) {
        return getPreferences(context).getString(CONSENT_STRING, "");
    }

    public static void setPurposesString(@NonNull Context context, String value) {
        // Each of these strings is stored exactly as given; nothing here parses or checks it.
        getPreferences(context).edit().putString(PARSED_PURPOSE_CONSENTS, value).apply();
    }

    public static void setVendorsString(@NonNull Context context, String value) {
        getPreferences(context).edit().putString(PARSED_VENDOR_CONSENTS, value).apply();
    }

    /**
     * The preferences are looked up on each call; no instance is kept in this class.
     */
    private static SharedPreferences getPreferences(@NonNull Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
