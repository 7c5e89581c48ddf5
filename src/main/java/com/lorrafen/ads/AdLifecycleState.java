package com.lorrafen.ads;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * SOURCE retention means the IntDef only guides lint; at runtime these are plain ints.
 */
@Retention(RetentionPolicy.SOURCE)
@IntDef({
        // Only SHOWN and CLOSED come from getAdLifecycleTracker; NOT_SHOWN is never emitted there.
        AdLifecycleState.NOT_SHOWN,
        AdLifecycleState.SHOWN,
        AdLifecycleState.CLOSED
})
public @interface AdLifecycleState {

    // Ad not shown
    int NOT_SHOWN = 100;

    // Ad activity resumed
    int SHOWN = 101;

    // Client activity resumed
    int CLOSED = 102;
}
