/*
 * Wraps a JSONObject, built from a map or parsed from text, and reads values from it with the opt
 * methods. A key that is not there gives null, false or 0 instead of an exception. toString gives
 * the object's JSON text.
 */
package com.lorrafen.unity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Params exchanged with Unity as a JSON object
 */
public class UnityParams {

    private final JSONObject json;

    public UnityParams(Map<String, Object> params) {
        this(new JSONObject(params));
    }

    private UnityParams(JSONObject json) {
        this.json = json;
    }

    /**
     * Never returns null: text that is not a JSON object logs errorMessage and gives empty params.
     */
    public static UnityParams parse(String json, String errorMessage) {
        try {
            return new UnityParams(new JSONObject(json));
        } catch (Exception e) {
            UnityLog.e(errorMessage, e);
            return new UnityParams(new JSONObject());
        }
    }

    public boolean has(String key) {
        return json.has(key);
    }

    /**
     * Null when the key is missing.
     */
    public String getString(String key) {
        return json.optString(key, null);
    }

    public boolean getBoolean(String key) {
        return json.optBoolean(key);
    }

    public int getInt(String key) {
        return json.optInt(key);
    }

    /**
     * Every value as its string form, e.g. 5 becomes "5".
     */
    public Map<String, String> getStringParams() {
        // A HashMap keeps no key order, and a nested object or array becomes its JSON text.
        Map<String, String> params = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            params.put(key, json.optString(key));
        }
        return params;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
