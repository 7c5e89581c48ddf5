/*
 * Defines the source-only int values for a consent decision, with unknown as zero and rejection as
 * minus one.
 */
package com.lorrafen.consent.state;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
@IntDef({ConsentState.UNKNOWN, ConsentState.ACCEPTED, ConsentState.REJECTED})
public @interface ConsentState {
    int UNKNOWN = 0;
    int ACCEPTED = 1;
    int REJECTED = -1;
}
