/*
 * String values shared with the Unity side: the state names sent under the "state" field, the
 * message names Unity receives, and the JSON field names read from incoming parameters.
 */
package com.lorrafen.ads.unity;

class Constants {
    /**
     * Values written under STATE in state-change messages.
     */
    static final String CACHED = "cached";
    static final String SHOWN = "shown";
    static final String CLICKED = "clicked";
    static final String COMPLETED = "completed";
    static final String CLOSED = "closed";
    /**
     * Message names that the Unity object must handle.
     */
    static final String EASdkInitialized = "EASdkInitialized";
    static final String EATestGroupStateChanged = "EATestGroupStateChanged";
    static final String EARewardedStateChanged = "EARewardedStateChanged";
    static final String EAInterstitialStateChanged = "EAInterstitialStateChanged";
    /**
     * Field names looked up in the JSON strings passed to AdsPlugin.
     */
    static final String UNITY_OBJECT = "unityObject";
    static final String LOGS = "logs";
    static final String STATE = "state";
    static final String PLACEMENT = "placement";
    static final String SCREEN = "screen";
    static final String POSITION = "position";
}
