/*
 * Turns a flat JSON object into an InterstitialConfigImpl. Each known key is read only when
 * present, so an absent key keeps the builder default. A numeric flag counts as on only when it
 * equals 1. Delays arrive in seconds and are stored in milliseconds.
 */
package com.lorrafen.ads.interstitial.config;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InterstitialConfigDeserializerV1 implements JsonDeserializer<InterstitialConfig> {
    private static final String ENABLED = "interstitial";
    private static final String PLACEMENTS = "interstitial_placements";
    private static final String ADUNIT = "interstitial_adunit";
    private static final String DELAY = "interstitial_delay";
    private static final String REWARDED_DELAY = "interstitial_rewarded_delay";
    private static final String RETRY_BACKOFF = "interstitial_retry_backoff";

    @Override
    public InterstitialConfigImpl deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // getAsJsonObject throws when the element is not an object, so the input must be a JSON
        // object.
        final JsonObject jsonObject = json.getAsJsonObject();
        final InterstitialConfigImpl.Builder builder = new InterstitialConfigImpl.Builder();

        if (jsonObject.has(ENABLED)) {
            // Any number other than 1, such as 0 or 2, disables the unit.
            boolean enabled = jsonObject.getAsJsonPrimitive(ENABLED).getAsInt() == 1;
            builder.setEnabled(enabled);
        }

        if (jsonObject.has(PLACEMENTS)) {
            // The placement names are the object's keys; their values are ignored.
            final JsonObject placements = jsonObject.getAsJsonObject(PLACEMENTS);
            List<String> placementsList = parsePlacements(placements);
            builder.setPlacement(placementsList);
        }

        if (jsonObject.has(ADUNIT)) {
            String adUnit = jsonObject.getAsJsonPrimitive(ADUNIT).getAsString();
            builder.setAdUnit(adUnit);
        }

        if (jsonObject.has(DELAY)) {
            long delay = jsonObject.getAsJsonPrimitive(DELAY).getAsLong();
            // Converts seconds to milliseconds, so 30 becomes 30000.
            builder.setDelay(delay * 1000);
        }

        if (jsonObject.has(REWARDED_DELAY)) {
            long delay = jsonObject.getAsJsonPrimitive(REWARDED_DELAY).getAsLong();
            // A negative rewarded delay is clamped to 0 before scaling; 5 becomes 5000.
            if (delay < 0) {
                delay = 0;
            } else {
                delay *= 1000;
            }
            builder.setRewardedDelay(delay);
        }

        if (jsonObject.has(RETRY_BACKOFF)) {
            // Uses the same 1-means-on rule as the enabled flag.
            boolean isBackoffEnabled = jsonObject.getAsJsonPrimitive(RETRY_BACKOFF).getAsInt() == 1;
            builder.setRetryBackoff(isBackoffEnabled);
        }

        return builder.build();
    }

    /**
     * Returns only the keys: for {"menu":1,"level_end":0} it yields menu and level_end, and the
     * values are never read.
     */
    private List<String> parsePlacements(JsonObject jsonObject) {
        final List<String> placements = new ArrayList<>();

        for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
            placements.add(entry.getKey());
        }

        return placements;
    }
}
