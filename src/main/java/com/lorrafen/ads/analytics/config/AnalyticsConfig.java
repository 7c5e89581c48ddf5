/*
 * Gives integer analytics settings by key, and empty() returns the built-in defaults.
 */
package com.lorrafen.ads.analytics.config;

public interface AnalyticsConfig {

    static AnalyticsConfig empty() {
        return new AnalyticsConfigImpl.Builder().build();
    }

    int getValue(String key);

}
