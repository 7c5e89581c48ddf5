/*
 * Log categories; each builds its bracketed prefix once, so BANNER gives "[BANNER] ".
 */
package com.lorrafen.ads;

public enum LogTag {

    SDK,
    BANNER,
    INTER,
    REWARDED,
    HTTP,
    SAFETY,
    EVENTS;

    private final String mFormattedName;

    LogTag() {
        mFormattedName = "[" + name() + "] ";
    }

    public String getFormattedName() {
        return mFormattedName;
    }
}
