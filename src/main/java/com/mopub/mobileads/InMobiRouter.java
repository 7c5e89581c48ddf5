/*
 * Holds consent in static volatile fields, so any thread reads the latest values. updateConsent
 * logs the values and sets all three under the class lock, so two updates never interleave their
 * writes.
 */
package com.mopub.mobileads;

import android.util.Log;

/**
 * Keeps the last consent given for InMobi: whether it was granted, whether GDPR applies, and the
 * IAB consent string.
 */
@SuppressWarnings("unused")
public class InMobiRouter {

    private static volatile boolean sConsentGranted;
    private static volatile boolean sGdprApplies;
    private static volatile String sConsentString;

    public static synchronized void updateConsent(boolean personalized, boolean gdprApplies, String consentString) {
        Log.i("EBAds", String.format("[SDK] Sending consent to InMobi: %s, gdprApplies=%s [%s]", personalized ? "grant" : "revoke", gdprApplies, consentString));
        sConsentGranted = personalized;
        sGdprApplies = gdprApplies;
        sConsentString = consentString;
    }

}
