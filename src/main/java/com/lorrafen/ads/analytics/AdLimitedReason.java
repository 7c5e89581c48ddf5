/*
 * Reasons an ad was limited: INTER_TIME or REWARDED_TIME.
 */
package com.lorrafen.ads.analytics;

public enum AdLimitedReason {

    INTER_TIME,
    REWARDED_TIME

}
