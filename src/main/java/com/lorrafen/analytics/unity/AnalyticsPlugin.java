package com.lorrafen.analytics.unity;

import com.lorrafen.analytics.Analytics;
import com.lorrafen.analytics.event.Event;
import com.lorrafen.analytics.log.AnalyticsLog;
import com.lorrafen.unity.UnityLog;
import com.lorrafen.unity.UnityParams;

import java.util.logging.Level;

/**
 * Native Android analytics plugin methods definition
 */
public final class AnalyticsPlugin {

    /**
     * Only static entry points are used, so the class is never instantiated.
     */
    private AnalyticsPlugin() {
    }

    /**
     * Analytics plugin initialization. See {@link Constants} for details.
     *
     * @param paramsStr JSON object with input params
     */
    public static void AnalyticsInit(final String paramsStr) {
        final UnityParams params = UnityParams.parse(paramsStr, "couldn't parse init params");
        // If the logs key is absent, both log levels are left as they are. True maps to ALL and
        // false to OFF.
        if (params.has(Constants.LOGS)) {
            final Level logLevel = params.getBoolean(Constants.LOGS)
                    ? Level.ALL
                    : Level.OFF;
            UnityLog.setLogLevel(logLevel);
            AnalyticsLog.INSTANCE.setLogLevel(logLevel);
        }
    }

    /**
     * Send event implementation
     *
     * @param name   - event name
     * @param params - event params JSON object string
     */
    public static void AnalyticsSendEvent(final String name, final String params) {
        final UnityParams eventParams = UnityParams.parse(params, "couldn't parse Event params");
        // Event params come from the parsed JSON. The event is sent through the shared Analytics
        // instance.
        new Event.Builder(name)
                .set(eventParams.getStringParams())
                .build()
                .send(Analytics.getInstance());
    }

    /**
     * Setups custom user property
     *
     * @param key   property key
     * @param value value string
     */
    public static void AnalyticsSetProperty(final String key, final String value) {
        Analytics.getInstance().setProperty(key, value);
    }

}
