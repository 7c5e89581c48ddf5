/*
 * Defines the two string keys that mark a consent flow, checked by lint through the
 * source-retained StringDef annotation.
 */
package com.lorrafen.consent.state;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
@StringDef({ConsentType.CONSENT_EASY, ConsentType.CONSENT_ADS})
public @interface ConsentType {
    String CONSENT_EASY = "consent_easy";
    String CONSENT_ADS = "consent_ads";
}
