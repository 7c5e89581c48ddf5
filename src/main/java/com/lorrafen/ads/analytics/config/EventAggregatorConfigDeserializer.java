/*
 * Reads the flush interval for event aggregation from JSON, starting from the defaults. The value
 * is used only if the key is present and the value is positive. A value that is not a JSON
 * primitive, or not readable as an int, throws.
 */
package com.lorrafen.ads.analytics.config;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class EventAggregatorConfigDeserializer implements JsonDeserializer<EventAggregatorConfig> {

    private static final String FLUSH_INTERVAL = "flush_interval";

    @Override
    public EventAggregatorConfigImpl deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        final JsonObject jsonObject = json.getAsJsonObject();
        final EventAggregatorConfigImpl.Builder builder = new EventAggregatorConfigImpl.Builder();
        if (jsonObject.has(FLUSH_INTERVAL)) {
            int flushInterval = jsonObject.getAsJsonPrimitive(FLUSH_INTERVAL).getAsInt();
            // Zero or negative values are ignored, so the default of 180 stays in place.
            if (flushInterval > 0) {
                builder.setFlushInterval(flushInterval);
            }
        }
        return builder.build();
    }
}
