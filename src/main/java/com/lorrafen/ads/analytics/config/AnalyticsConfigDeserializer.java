/*
 * Builds an analytics config from a flat JSON object. It starts from the built-in defaults. Each
 * JSON entry adds a key or overrides a default.
 */
package com.lorrafen.ads.analytics.config;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Map;

public class AnalyticsConfigDeserializer implements JsonDeserializer<AnalyticsConfig> {

    @Override
    public AnalyticsConfigImpl deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        final JsonObject jsonObject = json.getAsJsonObject();
        final AnalyticsConfigImpl.Builder builder = new AnalyticsConfigImpl.Builder();
        for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
            // Each value must be readable as an int, or getAsInt throws. A key in the JSON
            // replaces the default of the same name.
            builder.put(entry.getKey(), entry.getValue().getAsInt());
        }
        return builder.build();
    }
}
