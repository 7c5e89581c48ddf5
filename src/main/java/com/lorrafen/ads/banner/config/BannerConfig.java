package com.lorrafen.ads.banner.config;

import com.lorrafen.ads.config.AdConfig;

/**
 * Banner settings from remote config. Values that are absent keep the defaults set in
 * BannerConfigImpl.
 */
public interface BannerConfig extends AdConfig {

    /**
     * Disabled config. Every other value keeps the builder defaults, including null ad units.
     */
    static BannerConfig empty() {
        return new BannerConfigImpl.Builder()
                .setEnabled(false)
                .build();
    }

    String getFirstAdUnit();

    String getSecondAdUnit();

    /**
     * Zero when the config does not set it.
     */
    int getSwitchBarrier();

    /**
     * All configs has different settings so we use placement to distinct it.
     *
     * @return String with settings placement.
     */
    String getPlacement();

    /**
     * Banner expiration time in milliseconds.
     *
     * @return Amount of milliseconds after which banner become expired.
     */
    long getExpirationTime();

    /**
     * Enable preload before potentially visible banner show.
     *
     * @return True banner preload should be used.
     */
    boolean isPrecacheEnabled();

    /**
     * Time before precache if precache is able.
     *
     * @return Amount of milliseconds before precache.
     */
    long getPrecacheTimeShow();

    /**
     * Precache load time.
     *
     * @return Amount of milliseconds.
     */
    long getPrecacheTimeLoad();
}
