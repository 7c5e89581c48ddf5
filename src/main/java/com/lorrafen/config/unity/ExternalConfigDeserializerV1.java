/*
 * Gson deserializer that reads one named entry from a config object's "extended_params" section as
 * a string, returning an empty string when either the section or the entry is missing.
 */
package com.lorrafen.config.unity;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class ExternalConfigDeserializerV1 implements JsonDeserializer<String> {

    private static final String EXTENDED_PARAMS = "extended_params";

    private final String targetParam;

    public ExternalConfigDeserializerV1(String targetParam) {
        this.targetParam = targetParam;
    }

    @Override
    public String deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (!json.getAsJsonObject().has(EXTENDED_PARAMS)) return "";
        JsonObject extendedParams = json.getAsJsonObject().getAsJsonObject(EXTENDED_PARAMS);
        if (!extendedParams.has(targetParam)) return "";
        // Primitive values convert to text, e.g. {"extended_params":{"x":5}} with target "x" gives
        // "5".
        return extendedParams.get(targetParam).getAsString();
    }

}
