/*
 * How the app left the foreground; SessionEventManager picks one from the foreground activity.
 */
package com.lorrafen.ads.analytics;

public enum AppCloseReason {

    CRASH,
    BACK,
    BACKGROUND
}
