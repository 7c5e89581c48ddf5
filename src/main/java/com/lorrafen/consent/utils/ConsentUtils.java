package com.lorrafen.consent.utils;

public class ConsentUtils {

    /**
     * Only 1 and -1 have names; 0 or any other value reads as "unknown".
     */
    public static String consentStateToString(int consentState) {
        switch (consentState) {
            case 1:
                return "accepted";
            case -1:
                return "rejected";

            default:
                return "unknown";
        }
    }

    /**
     * Same mapping as consent state: 1 applies, -1 does not, anything else is UNKNOWN.
     */
    public static String gdprStateToString(int gdprState) {
        switch (gdprState) {
            case 1:
                return "APPLIES";
            case -1:
                return "NOT_APPLIES";

            default:
                return "UNKNOWN";
        }
    }
}
