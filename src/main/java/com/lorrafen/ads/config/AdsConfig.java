/*
 * Defines the read-only view of the whole ad setup: a user flag plus one config object each for
 * banner, interstitial, rewarded, header bidding, analytics and event aggregation, with a factory
 * for an all-defaults instance.
 */
package com.lorrafen.ads.config;

import com.lorrafen.ads.analytics.config.AnalyticsConfig;
import com.lorrafen.ads.analytics.config.EventAggregatorConfig;
import com.lorrafen.ads.banner.config.BannerConfig;
import com.lorrafen.ads.hb.config.HeaderBiddingConfig;
import com.lorrafen.ads.interstitial.config.InterstitialConfig;
import com.lorrafen.ads.rewarded.config.RewardedConfig;

/**
 * Describes ad config for Banner, Interstitial and Rewarded
 */
public interface AdsConfig {

    /**
     * Fills every sub-config with that type's own empty() default and never calls setOldUser, so
     * isOldUser() on the result reports false.
     */
    static AdsConfig empty() {
        return new AdsConfigImpl.Builder()
                .setBannerConfig(BannerConfig.empty())
                .setInterstitialConfig(InterstitialConfig.empty())
                .setRewardedConfig(RewardedConfig.empty())
                .setHeaderBiddingConfig(HeaderBiddingConfig.empty())
                .setAnalyticsConfig(AnalyticsConfig.empty())
                .setEventAggregatorConfig(EventAggregatorConfig.empty())
                .build();
    }

    /**
     * Returns is_old_user parameter
     */
    boolean isOldUser();

    /**
     * Returns banner configuration provider
     */
    BannerConfig getBannerConfig();

    /**
     * Returns interstitial configuration provider
     */
    InterstitialConfig getInterstitialConfig();

    /**
     * Returns rewarded configuration provider
     */
    RewardedConfig getRewardedConfig();

    /**
     * Returns hb configuration provider
     */
    HeaderBiddingConfig getHeaderBiddingConfig();

    /**
     * Analytics events settings; the V1 deserializer falls back to AnalyticsConfig.empty() when
     * the source JSON has no such block.
     */
    AnalyticsConfig getAnalyticsConfig();

    EventAggregatorConfig getEventAggregatorConfig();
}
