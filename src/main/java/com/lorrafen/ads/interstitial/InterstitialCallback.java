package com.lorrafen.ads.interstitial;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * These codes differ from the Interstitial state constants: clicked is 3 here but 8 there.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface InterstitialCallback {

    /**
     * Interstitial was loaded
     */
    int STATE_CACHED = 1;

    /**
     * Interstitial was shown
     */
    int STATE_SHOWN = 2;

    /**
     * Interstitial was clicked
     */
    int STATE_CLICKED = 3;

    /**
     * Interstitial was closed
     */
    int STATE_CLOSED = 5;

}
