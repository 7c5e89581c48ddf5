/*
 * Defines source-only int values for whether GDPR applies, with zero as unknown and minus one as
 * not applying.
 */
package com.lorrafen.consent.state;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
@IntDef({GDPRState.UNKNOWN, GDPRState.APPLIES, GDPRState.NOT_APPLIES})
public @interface GDPRState {
    int UNKNOWN = 0;
    int APPLIES = 1;
    int NOT_APPLIES = -1;
}
