/*
 * String keys shared by the cross-promo Unity bridge: the init JSON parameter names, the one
 * message name sent to Unity, and the state values carried in that message.
 */
package com.lorrafen.crosspromo.unity;

final class Constants {

    // Parameters
    static final String LOGS = "logs";
    static final String UNITY_OBJECT = "unityObject";
    static final String STATE = "state";

    // Message Names
    static final String ECrossPromoCallbackChanged = "ECrossPromoCallbackChanged";

    // States
    static final String SHOWN = "shown";
    static final String CLOSED = "closed";
    static final String REWARD = "reward";

    private Constants() {

    }
}
