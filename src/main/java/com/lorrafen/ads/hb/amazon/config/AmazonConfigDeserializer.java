/*
 * Gson deserializer that turns a JSON object into an AmazonConfigImpl by copying each of four
 * optional keys into the builder. A key that is absent leaves the builder default (false for
 * enabled, null for the strings). An empty object therefore gives a config equal to
 * AmazonConfig.empty().
 */
package com.lorrafen.ads.hb.amazon.config;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class AmazonConfigDeserializer implements JsonDeserializer<AmazonConfig> {

    private static final String ENABLED = "enabled";
    private static final String APP_KEY = "appkey";
    private static final String BANNER_SLOT_UUID = "banner_slot_uuid";
    private static final String INTERSTITIAL_SLOT_UUID = "interstitial_slot_uuid";

    @Override
    public AmazonConfigImpl deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
        // getAsJsonObject throws if the element is not a JSON object, such as an array or a JSON
        // null.
        final JsonObject jsonObject = json.getAsJsonObject();
        final AmazonConfigImpl.Builder builder = new AmazonConfigImpl.Builder();

        if (jsonObject.has(ENABLED)) {
            // enabled is read as a number and only 1 counts, so 0, 2 or any other integer gives
            // false.
            builder.setEnabled(jsonObject.getAsJsonPrimitive(ENABLED)
                    .getAsInt() == 1);
        }

        if (jsonObject.has(APP_KEY)) {
            builder.setAppKey(jsonObject.getAsJsonPrimitive(APP_KEY)
                    .getAsString());
        }

        if (jsonObject.has(BANNER_SLOT_UUID)) {
            builder.setBannerSlotUuid(jsonObject.getAsJsonPrimitive(BANNER_SLOT_UUID)
                    .getAsString());
        }

        if (jsonObject.has(INTERSTITIAL_SLOT_UUID)) {
            builder.setInterstitialSlotUuid(jsonObject.getAsJsonPrimitive(INTERSTITIAL_SLOT_UUID)
                    .getAsString());
        }

        return builder.build();
    }

}
