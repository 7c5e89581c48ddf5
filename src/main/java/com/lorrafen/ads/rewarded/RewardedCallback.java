/*
 * Source-only int codes for cache, show, click, completion and close events on the rewarded
 * observable.
 */
package com.lorrafen.ads.rewarded;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface RewardedCallback {
    int STATE_CACHED = 1;
    int STATE_SHOWN = 2;
    int STATE_CLICKED = 3;
    int STATE_COMPLETED = 4;
    int STATE_CLOSED = 5;
}
