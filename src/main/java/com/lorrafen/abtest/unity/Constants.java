/*
 * Init-parameter keys and the event name of AbTestPlugin's update messages.
 */
package com.lorrafen.abtest.unity;

final class Constants {

    private Constants() {
    }

    static final String UNITY_OBJECT = "unityObject";

    static final String LOGS = "logs";

    static final String EABTestUpdated = "EABTestUpdated";
}
