/*
 * String keys for the lifecycle Unity bridge: init parameter names, the two message names sent to
 * Unity, and the values placed in each message's state entry, split into application states and
 * session states.
 */
package com.lorrafen.lifecycle.unity;

final class Constants {

    // Parameters
    static final String LOGS = "logs";
    static final String UNITY_OBJECT = "unityObject";
    static final String STATE = "state";

    // Message names
    static final String ELSessionStateChanged = "ELSessionStateChanged";
    static final String ELApplicationStateChanged = "ELApplicationStateChanged";

    // Application States
    static final String FOREGROUND = "foreground";
    static final String BACKGROUND = "background";

    // Session States
    static final String STARTED = "started";
    static final String MAY_STOP = "may_stop";
    static final String MERGED = "merged";
    static final String STOPPED = "stopped";

    private Constants() {
        // private constructor
    }
}
