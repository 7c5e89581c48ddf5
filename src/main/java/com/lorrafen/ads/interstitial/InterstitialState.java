package com.lorrafen.ads.interstitial;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * With SOURCE retention this check applies only at compile and lint time; at runtime the states
 * are plain ints. The numbers do not follow declaration order: SHOW_REQUESTED is 5, PLAYING is 6
 * and PLAYBACK_ERROR is 7. Each value must stay unique.
 */
@IntDef({
        InterstitialState.STATE_IDLE,
        InterstitialState.STATE_INITIALIZED,
        InterstitialState.STATE_LOADING,
        InterstitialState.STATE_LOADED,
        InterstitialState.STATE_LOAD_FAILED,
        InterstitialState.STATE_CLICKED,
        InterstitialState.STATE_CLOSED,
        InterstitialState.STATE_PLAYBACK_ERROR,
        InterstitialState.STATE_PLAYING,
        InterstitialState.STATE_SHOW_REQUESTED,
})
@Retention(RetentionPolicy.SOURCE)
public @interface InterstitialState {

    // region states
    /**
     * Initial default state
     */
    int STATE_IDLE = 0;

    /**
     * Init method was called and SDK was supplied with configuration
     */
    int STATE_INITIALIZED = 1;

    /**
     * Ad is loading
     */
    int STATE_LOADING = 2;

    /**
     * Ad has been loaded and is available to show
     */
    int STATE_LOADED = 3;

    /**
     * Ad loading failed
     */
    int STATE_LOAD_FAILED = 4;

    /**
     * Ad playback failed
     */
    int STATE_PLAYBACK_ERROR = 7;

    /**
     * Ad is playing
     */
    int STATE_PLAYING = 6;

    /**
     * Ad show was requested
     */
    int STATE_SHOW_REQUESTED = 5;

    /**
     * Ad was clicked
     */
    int STATE_CLICKED = 8;

    /**
     * Ad was closed
     */
    int STATE_CLOSED = 9;

    // endregion
}
