/*
 * Reads the flat banner settings from a JSON object with Gson and fills a BannerConfigImpl builder
 * key by key. Absent keys leave the builder's defaults untouched. Flags are sent as integers and
 * times are sent in seconds, which are converted to milliseconds.
 */
package com.lorrafen.ads.banner.config;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class BannerConfigDeserializerV1 implements JsonDeserializer<BannerConfig> {

    private static final String ENABLED = "banner";
    private static final String PLACEMENT = "banner_placement";
    private static final String FIRST_ADUNIT = "banner_adunit";
    private static final String SECOND_ADUNIT = "banner_adunit_second";
    private static final String SWITCH = "banner_adunit_switch";
    private static final String EXPIRATION_TIME = "banner_expiration_time";
    private static final String PRECACHE = "precache";
    private static final String PRECACHE_TIME_SHOW = "precache_time_show";
    private static final String PRECACHE_TIME_LOAD = "precache_time_load";
    private static final String RETRY_BACKOFF = "banner_retry_backoff";

    @Override
    public BannerConfigImpl deserialize(final JsonElement json,
                                        final Type typeOfT,
                                        final JsonDeserializationContext context) throws JsonParseException {
        // Gson's getAsJsonObject throws when the element is not a JSON object, so a non-object
        // config fails here instead of yielding defaults.
        final JsonObject jsonObject = json.getAsJsonObject();
        final BannerConfigImpl.Builder builder = new BannerConfigImpl.Builder();

        if (jsonObject.has(ENABLED)) {
            // Any positive integer enables the banner: 2 enables it, while 0 or a negative value
            // disables it.
            final boolean enabled = jsonObject.getAsJsonPrimitive(ENABLED).getAsInt() > 0;
            builder.setEnabled(enabled);
        }

        if (jsonObject.has(PLACEMENT)) {
            final String placement = jsonObject.getAsJsonPrimitive(PLACEMENT).getAsString();
            builder.setPlacement(placement);
        }

        if (jsonObject.has(FIRST_ADUNIT)) {
            final String firstAdUnit = jsonObject.getAsJsonPrimitive(FIRST_ADUNIT).getAsString();
            builder.setFirstAdUnit(firstAdUnit);
        }

        if (jsonObject.has(SECOND_ADUNIT)) {
            final String secondAdUnit = jsonObject.getAsJsonPrimitive(SECOND_ADUNIT).getAsString();
            builder.setSecondAdUnit(secondAdUnit);
        }

        if (jsonObject.has(SWITCH)) {
            final int barrier = jsonObject.getAsJsonPrimitive(SWITCH).getAsInt();
            builder.setSwitchBarrier(barrier);
        }

        if (jsonObject.has(EXPIRATION_TIME)) {
            // Seconds become milliseconds: a value of 300 gives 300000, the same as the 5 minute
            // default.
            final long expirationTime = 1000 * jsonObject.getAsJsonPrimitive(EXPIRATION_TIME).getAsLong();
            builder.setExpirationTime(expirationTime);
        }

        if (jsonObject.has(PRECACHE)) {
            // Only exactly 1 enables precache, so 2 disables it, unlike the positive check used
            // for the banner flag.
            final boolean precacheEnabled = jsonObject.getAsJsonPrimitive(PRECACHE).getAsInt() == 1;
            builder.setPrecacheEnabled(precacheEnabled);
        }

        if (jsonObject.has(PRECACHE_TIME_SHOW)) {
            final long precacheTime = 1000 * jsonObject.getAsJsonPrimitive(PRECACHE_TIME_SHOW).getAsLong();
            builder.setPrecacheTimeShow(precacheTime);
        }

        if (jsonObject.has(PRECACHE_TIME_LOAD)) {
            final long precacheTime = 1000 * jsonObject.getAsJsonPrimitive(PRECACHE_TIME_LOAD).getAsLong();
            builder.setPrecacheTimeLoad(precacheTime);
        }

        if (jsonObject.has(RETRY_BACKOFF)) {
            // Same rule as precache: only 1 turns retry backoff on.
            final boolean isRetryBackoffEnabled = jsonObject.getAsJsonPrimitive(RETRY_BACKOFF).getAsInt() == 1;
            builder.setRetryBackoff(isRetryBackoffEnabled);
        }

        return builder.build();
    }
}
