/*
 * Collects key-value pairs for one named Unity method and sends them to a Unity object as the
 * string form of UnityParams. send logs the payload at FINE, and if the send throws it only logs a
 * warning.
 */
package com.lorrafen.unity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Unity message container
 */
public class UnityMessage {

    private Map<String, Object> params;
    private String methodName;

    public UnityMessage(String methodName) {
        this.methodName = methodName;
        params = new HashMap<>();
    }

    /**
     * Any parse failure yields an empty object instead of an exception.
     */
    protected JSONObject asJsonObject(String s) {
        try {
            return new JSONObject(s);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public UnityMessage put(String key, Object value) {
        // A repeated key replaces the earlier value; returning this allows chained put and send
        // calls.
        params.put(key, value);
        return this;
    }

    public UnityMessage put(Map<? extends String, ?> map) {
        params.putAll(map);
        return this;
    }

    /**
     * Send message to Unity
     *
     * @param unityObject object
     */
    public void send(String unityObject) {
        UnityParams unityParams = new UnityParams(params);
        String jsonString = unityParams.toString();

        UnityLog.v("sending to Unity %s: %s", methodName, jsonString);
        try {
            UnityReflection.sendMessage(unityObject, methodName, jsonString);
        } catch (Error | Exception e) {
            UnityLog.w("message not send, Unity not initialized");
        }
    }
}
