// Stand-in for the BidMachine SDK's BidMachine (not served): keeps the seller id, logging flag and
// GDPR/consent state it is given; initialize marks the SDK initialized and calls back on the main
// looper. Requests fail until it is initialized. Prints each call.
package io.bidmachine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class BidMachine {

    private static volatile String sellerId;
    private static volatile boolean loggingEnabled;
    private static volatile boolean subjectToGDPR;
    private static volatile boolean hasConsent;
    private static volatile String consentString;

    public static void initialize(Context context, String sellerId, InitializationCallback callback) {
        System.out.println("BidMachine initialize " + sellerId);
        BidMachine.sellerId = sellerId;
        new Handler(Looper.getMainLooper()).post(callback::onInitialized);
    }

    public static boolean isInitialized() {
        return sellerId != null;
    }

    public static void setLoggingEnabled(boolean enabled) {
        System.out.println("BidMachine setLoggingEnabled " + enabled);
        loggingEnabled = enabled;
    }

    public static void setSubjectToGDPR(boolean subject) {
        System.out.println("BidMachine setSubjectToGDPR " + subject);
        subjectToGDPR = subject;
    }

    public static void setConsentConfig(boolean consent, String consentString) {
        System.out.println("BidMachine setConsentConfig " + consent + " " + consentString);
        hasConsent = consent;
        BidMachine.consentString = consentString;
    }
}
