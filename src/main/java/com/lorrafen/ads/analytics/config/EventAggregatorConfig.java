/*
 * Gives the flush interval for event aggregation, and empty() returns the default.
 */
package com.lorrafen.ads.analytics.config;

public interface EventAggregatorConfig {

    static EventAggregatorConfigImpl empty() {
        return new EventAggregatorConfigImpl.Builder().build();
    }

    int getFlushInterval();

}
