// Stand-in for the Adjust SDK's AdjustEvent (not served): an event token and its callback
// parameters; a missing or empty token makes the event invalid.
package com.adjust.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdjustEvent {

    final String eventToken;
    final Map<String, String> callbackParameters = new LinkedHashMap<>();

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken == null || eventToken.isEmpty() ? null : eventToken;
    }

    public void addCallbackParameter(String key, String value) {
        callbackParameters.put(key, value);
    }

    public boolean isValid() {
        return eventToken != null;
    }
}
