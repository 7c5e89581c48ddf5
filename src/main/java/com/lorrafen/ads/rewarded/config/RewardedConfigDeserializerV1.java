/*
 * Builds a rewarded config from a flat Gson JSON object: each known key that is present overrides
 * a builder default, and absent keys leave those defaults (enabled, no placements, no ad units,
 * backoff off) in place.
 */
package com.lorrafen.ads.rewarded.config;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RewardedConfigDeserializerV1 implements JsonDeserializer<RewardedConfig> {

    private static final String ENABLED = "rewarded";
    private static final String PLACEMENTS = "rewarded_placements";
    private static final String FIRST_ADUNIT = "rewarded_adunit";
    private static final String SECOND_ADUNIT = "fast_rewarded_adunit";
    private static final String RETRY_BACKOFF = "rewarded_retry_backoff";

    @Override
    public RewardedConfigImpl deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        final JsonObject jsonObject = json.getAsJsonObject();

        final RewardedConfigImpl.Builder builder = new RewardedConfigImpl.Builder();

        // Only the integer 1 enables; {"rewarded": 0} or 2 disables, and a missing key keeps the
        // builder's default of enabled.
        if (jsonObject.has(ENABLED)) {
            builder.setEnabled(jsonObject.getAsJsonPrimitive(ENABLED).getAsInt() == 1);
        }
        if (jsonObject.has(PLACEMENTS)) {
            builder.setPlacement(parsePlacements(jsonObject.getAsJsonObject(PLACEMENTS)));
        }
        if (jsonObject.has(FIRST_ADUNIT)) {
            builder.setFirstAdUnit(jsonObject.getAsJsonPrimitive(FIRST_ADUNIT).getAsString());
        }
        if (jsonObject.has(SECOND_ADUNIT)) {
            builder.setSecondAdUnit(jsonObject.getAsJsonPrimitive(SECOND_ADUNIT).getAsString());
        }
        // As with the enabled flag, only 1 turns backoff on.
        if (jsonObject.has(RETRY_BACKOFF)) {
            builder.setRetryBackoff(jsonObject.getAsJsonPrimitive(RETRY_BACKOFF).getAsInt() == 1);
        }
        return builder.build();
    }

    /**
     * Placements are the keys of a nested object and the values are ignored, so
     * {"rewarded_placements": {"shop": 0, "bonus": 1}} yields both shop and bonus.
     */
    private List<String> parsePlacements(JsonObject json) {
        final List<String> placements = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            placements.add(entry.getKey());
        }
        return placements;
    }
}
