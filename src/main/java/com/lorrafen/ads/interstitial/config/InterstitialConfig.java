/*
 * Read-only view of the interstitial settings: the ad unit, the placement names and two delays,
 * layered on the shared ad config.
 */
package com.lorrafen.ads.interstitial.config;

import androidx.annotation.NonNull;

import com.lorrafen.ads.config.AdConfig;

import java.util.Set;

/**
 * Config for Interstitial module.
 */
public interface InterstitialConfig extends AdConfig {

    /**
     * Returns a disabled config; every other field keeps the builder default.
     */
    static InterstitialConfig empty() {
        return new InterstitialConfigImpl.Builder()
                .setEnabled(false)
                .build();
    }

    String getAdUnit();

    Set<String> getPlacements();

    long getDelay();

    long getRewardedDelay();

    boolean hasPlacement(@NonNull String placement);
}
