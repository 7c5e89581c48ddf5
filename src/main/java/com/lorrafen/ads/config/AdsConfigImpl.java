/*
 * Holds the parsed ads settings as a package-private AdsConfig whose fields are written only
 * through its nested Builder, since the constructor is private and the class has no setters. The
 * builder mutates a single instance it creates up front. On build(), it checks that all six
 * sub-configs are set and then returns that same instance. The old-user flag is the one value that
 * may be left at its default.
 */
package com.lorrafen.ads.config;

import com.lorrafen.ads.analytics.config.AnalyticsConfig;
import com.lorrafen.ads.analytics.config.EventAggregatorConfig;
import com.lorrafen.ads.banner.config.BannerConfig;
import com.lorrafen.ads.hb.config.HeaderBiddingConfig;
import com.lorrafen.ads.interstitial.config.InterstitialConfig;
import com.lorrafen.ads.rewarded.config.RewardedConfig;

class AdsConfigImpl implements AdsConfig {

    /**
     * Defaults to false, which build() accepts, so a caller that skips setOldUser gets a new-user
     * config.
     */
    private boolean oldUser = false;
    private BannerConfig bannerConfig;
    private InterstitialConfig interstitialConfig;
    private RewardedConfig rewardedConfig;
    private HeaderBiddingConfig headerBiddingConfig;
    private AnalyticsConfig analyticsConfig;
    private EventAggregatorConfig eventAggregatorConfig;

    private AdsConfigImpl() {
    }

    @Override
    public boolean isOldUser() {
        return oldUser;
    }

    @Override
    public BannerConfig getBannerConfig() {
        return bannerConfig;
    }

    @Override
    public InterstitialConfig getInterstitialConfig() {
        return interstitialConfig;
    }

    @Override
    public RewardedConfig getRewardedConfig() {
        return rewardedConfig;
    }

    @Override
    public HeaderBiddingConfig getHeaderBiddingConfig() {
        return headerBiddingConfig;
    }

    @Override
    public AnalyticsConfig getAnalyticsConfig() {
        return analyticsConfig;
    }

    @Override
    public EventAggregatorConfig getEventAggregatorConfig() {
        return eventAggregatorConfig;
    }

    /**
     * Nested configs are printed through their own toString() methods.
     */
    @Override
    public String toString() {
        return "AdsConfigImpl{" +
                "oldUser=" + oldUser +
                ", bannerConfig=" + bannerConfig +
                ", interstitialConfig=" + interstitialConfig +
                ", rewardedConfig=" + rewardedConfig +
                ", headerBiddingConfig=" + headerBiddingConfig +
                ", analyticsConfig=" + analyticsConfig +
                ", eventAggregatorConfig=" + eventAggregatorConfig +
                '}';
    }

    static class Builder {

        /**
         * One instance per builder: build() hands out this object itself, not a copy. Setters
         * called after build() therefore change the config already returned, and a second build()
         * returns the same object.
         */
        private AdsConfigImpl config = new AdsConfigImpl();

        Builder setOldUser(boolean oldUser) {
            config.oldUser = oldUser;
            return this;
        }

        Builder setBannerConfig(BannerConfig bannerConfig) {
            config.bannerConfig = bannerConfig;
            return this;
        }

        Builder setInterstitialConfig(InterstitialConfig interstitialConfig) {
            config.interstitialConfig = interstitialConfig;
            return this;
        }

        Builder setRewardedConfig(RewardedConfig rewardedConfig) {
            config.rewardedConfig = rewardedConfig;
            return this;
        }

        Builder setHeaderBiddingConfig(HeaderBiddingConfig headerBiddingConfig) {
            config.headerBiddingConfig = headerBiddingConfig;
            return this;
        }

        Builder setAnalyticsConfig(AnalyticsConfig analyticsConfig) {
            config.analyticsConfig = analyticsConfig;
            return this;
        }

        Builder setEventAggregatorConfig(EventAggregatorConfig eventAggregatorConfig) {
            config.eventAggregatorConfig = eventAggregatorConfig;
            return this;
        }

        public AdsConfigImpl build() {
            // Only the six object references are checked; oldUser is a primitive with a default,
            // and the contents of the sub-configs are not inspected.
            if (config.bannerConfig == null ||
                    config.interstitialConfig == null ||
                    config.rewardedConfig == null ||
                    config.headerBiddingConfig == null ||
                    config.analyticsConfig == null ||
                    config.eventAggregatorConfig == null) {
                // Thrown for any missing sub-config; for example, a builder that set everything
                // except eventAggregatorConfig fails here.
                throw new IllegalArgumentException("AdsConfig not configured");
            }

            return config;
        }
    }
}
