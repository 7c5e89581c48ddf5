/*
 * Time bucket sizes for reported durations, each with a fractional flag; only STEP_01S and
 * STEP_05S are marked fractional.
 */
package com.lorrafen.ads.analytics;

public enum TimeStep {

    STEP_1MS(false),
    STEP_01S(true),
    STEP_05S(true),
    STEP_1S(false),
    STEP_5S(false),
    STEP_30S(false),
    STEP_1M(false),
    STEP_1H(false);


    private final boolean mFractional;

    TimeStep(boolean isFractional) {
        mFractional = isFractional;
    }

    public boolean isFractional() {
        return mFractional;
    }

}
