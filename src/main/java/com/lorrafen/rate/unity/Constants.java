/*
 * String keys for the rate dialog Unity bridge: init and show parameter names, the
 * ERDialogStateChanged message name and its state values.
 */
package com.lorrafen.rate.unity;

public class Constants {

    //Params
    static final String LOGS = "logs";
    static final String UNITY_OBJECT = "unityObject";
    static final String STATE = "state";
    /**
     * Read only by the deprecated RateDialogShow(String).
     */
    static final String PARAM_SHOW_DELAY_MS = "show_delay_ms";

    //Message Names
    static final String ERDialogStateChanged = "ERDialogStateChanged";

    //States
    static final String SHOWN = "shown";
    static final String CLOSED = "closed";
    static final String CANCELED = "canceled";
    static final String RATED = "rated";
}
