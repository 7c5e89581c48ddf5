/*
 * Turns integer consent and GDPR state codes into the string labels used elsewhere, such as in the
 * consent request data.
 */
package com.lorrafen.consent.utils;

import com.lorrafen.consent.state.ConsentState;
import com.lorrafen.consent.state.GDPRState;

public class ConsentUtils {

    public static String consentStateToString(int consentState) {
        switch (consentState) {
            case ConsentState.ACCEPTED:
                return "accepted";
            case ConsentState.REJECTED:
                return "rejected";

            // Any other code maps to unknown instead of failing.
            default:
                return "unknown";
        }
    }

    public static String gdprStateToString(int gdprState) {
        switch (gdprState) {
            case GDPRState.APPLIES:
                return "APPLIES";
            case GDPRState.NOT_APPLIES:
                return "NOT_APPLIES";

            default:
                return "UNKNOWN";
        }
    }
}
