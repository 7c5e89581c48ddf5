package com.lorrafen.analytics.unity;

/**
 * Keys read from the JSON params string passed to AnalyticsInit.
 */
final class Constants {

    private Constants() {
    }

    /**
     * Enables/disables all plugin logs. Boolean value should be provided
     */
    static final String LOGS = "logs";

}
