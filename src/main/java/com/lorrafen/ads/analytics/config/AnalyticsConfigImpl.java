/*
 * Holds analytics settings as a string-to-integer map. The map is seeded with four defaults and
 * filled in through Builder.
 */
package com.lorrafen.ads.analytics.config;

import androidx.collection.ArrayMap;

class AnalyticsConfigImpl implements AnalyticsConfig {

    private ArrayMap<String, Integer> data = new ArrayMap<>();

    /**
     * These defaults stay in every instance unless a builder put replaces them.
     */
    private AnalyticsConfigImpl() {
        data.put("ad_fire_avg_time_7d", 7434);
        data.put("ad_fire_avg_impression_7d", 35);
        data.put("ad_fire_avg_click_7d", 3);
        data.put("ad_fire_avg_banner_impression_7d", 1000);
    }

    @Override
    public int getValue(String key) {
        // A key that is not in the map gets a null back, and unboxing that null throws
        // NullPointerException.
        return data.get(key);
    }

    @Override
    public String toString() {
        return "AnalyticsConfigImpl{" +
                "data=" + data +
                '}';
    }

    static class Builder {
        /**
         * The builder wraps one instance, and build hands out that same object. Calling put after
         * build changes a config already returned.
         */
        private AnalyticsConfigImpl config = new AnalyticsConfigImpl();

        Builder put(String key, int value) {
            config.data.put(key, value);
            return this;
        }

        public AnalyticsConfigImpl build() {
            return config;
        }
    }
}
