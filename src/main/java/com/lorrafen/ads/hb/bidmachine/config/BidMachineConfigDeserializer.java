/*
 * Turns a JSON object into a BidMachine config by reading each ad-format flag only when its key is
 * present. An absent key leaves that flag at the builder's default of false, so an empty object
 * yields a config with both formats off.
 */
package com.lorrafen.ads.hb.bidmachine.config;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class BidMachineConfigDeserializer implements JsonDeserializer<BidMachineConfig> {

    private static final String ENABLED_BANNER = "banner_enabled";
    private static final String ENABLED_INTER = "inter_enabled";

    @Override
    public BidMachineConfigImpl deserialize(
            JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // Input that is not a JSON object fails here, before any flag is read.
        final JsonObject jsonObject = json.getAsJsonObject();
        final BidMachineConfigImpl.Builder configBuilder = new BidMachineConfigImpl.Builder();

        //Flags are stored as integers, 1 means enabled

        if (jsonObject.has(ENABLED_BANNER)) {
            // Only the exact value 1 enables the format, so 0, 2 or -1 all give false.
            final boolean isEnabled = jsonObject.getAsJsonPrimitive(ENABLED_BANNER).getAsInt() == 1;
            configBuilder.setBannerEnabled(isEnabled);
        }

        if (jsonObject.has(ENABLED_INTER)) {
            final boolean isEnabled = jsonObject.getAsJsonPrimitive(ENABLED_INTER).getAsInt() == 1;
            configBuilder.setInterEnabled(isEnabled);
        }

        return configBuilder.build();
    }

}
