package com.lorrafen.config.unity;

/**
 * Keys of the JSON params strings passed to ConfigPlugin methods, plus the name of the message
 * sent back to Unity.
 */
final class Constants {

    private Constants() {
    }

    /**
     * Config updated notification
     */
    static final String EConfigUpdated = "EConfigUpdated";

    /**
     * Enables/disables all plugin logs. Boolean value should be provided
     */
    static final String LOGS = "logs";

    /**
     * Name of UnityObject, that will get messages. String value should be provided
     */
    static final String UNITY_OBJECT = "unityObject";

    /**
     * Config param name to be requested
     */
    static final String PARAM = "param";

    /**
     * Notifies the sdk about old user status
     */
    static final String IS_OLD_USER = "isOldUser";


}
