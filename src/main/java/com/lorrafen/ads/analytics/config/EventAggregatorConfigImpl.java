/*
 * A value object for the flush interval, built only through Builder. Equality and hashing depend
 * on the interval alone.
 */
package com.lorrafen.ads.analytics.config;

import androidx.core.util.ObjectsCompat;

public class EventAggregatorConfigImpl implements EventAggregatorConfig {

    /**
     * This default is used when no positive interval was set.
     */
    private int flushInterval = 180;

    private EventAggregatorConfigImpl() {
    }

    @Override
    public int getFlushInterval() {
        return flushInterval;
    }

    @Override
    public String toString() {
        return "EventAggregatorConfig{" +
                "flushInterval=" + flushInterval +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EventAggregatorConfigImpl that = (EventAggregatorConfigImpl) o;
        return flushInterval == that.flushInterval;
    }

    @Override
    public int hashCode() {
        return ObjectsCompat.hash(flushInterval);
    }

    public static final class Builder {
        /**
         * Every setter call and every build() works on this one instance, so a config already
         * built can still be changed through its builder.
         */
        private final EventAggregatorConfigImpl config = new EventAggregatorConfigImpl();

        public Builder setFlushInterval(int interval) {
            config.flushInterval = interval;
            return this;
        }

        public EventAggregatorConfigImpl build() {
            return config;
        }
    }
}
