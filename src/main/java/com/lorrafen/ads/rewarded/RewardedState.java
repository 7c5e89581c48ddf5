/*
 * Integer constants for each step of a rewarded ad's life, from idle through loading, showing and
 * clicking to closed; the annotation is kept only in source.
 */
package com.lorrafen.ads.rewarded;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface RewardedState {
    int STATE_IDLE = 0;
    int STATE_INITIALIZED = 1;
    int STATE_LOADING = 2;
    int STATE_LOADED = 3;
    int STATE_LOAD_FAILED = 4;
    int STATE_SHOW_REQUESTED = 5;
    int STATE_PLAYING = 6;
    int STATE_PLAYBACK_ERROR = 7;
    int STATE_CLICKED = 8;
    int STATE_COMPLETE = 9;
    int STATE_CLOSED = 10;
}
