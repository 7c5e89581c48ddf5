/*
 * Holds the banner settings as a mutable value object. Its private constructor sets the defaults.
 * The nested Builder then overwrites single fields, and the deserializer is the caller that does
 * so from JSON.
 */
package com.lorrafen.ads.banner.config;

class BannerConfigImpl implements BannerConfig {

    private boolean enabled;
    private String firstAdUnit;
    private String secondAdUnit;
    private int switchBarrier;
    private String placement;
    private long expirationTime;
    private long precacheTimeShow;
    private long precacheTimeLoad;
    private boolean precacheEnabled;
    /**
     * No setter in this class assigns retryTimeout, so it keeps its constructor value of 10000 ms.
     */
    private long retryTimeout;
    private boolean retryBackoff;

    /**
     * Defaults are in milliseconds: expiration 300000 (5 minutes), precache show delay 15000,
     * precache load 2000 and retry timeout 10000; ad units start as null.
     */
    private BannerConfigImpl() {
        enabled = true;
        placement = "default";
        firstAdUnit = null;
        secondAdUnit = null;
        switchBarrier = 0;
        expirationTime = 5 * 60 * 1000;
        precacheEnabled = true;
        precacheTimeShow = 15 * 1000;
        precacheTimeLoad = 2000;
        retryTimeout = 10 * 1000;
        retryBackoff = false;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public long getRetryTimeout() {
        return retryTimeout;
    }

    @Override
    public boolean isRetryBackoffEnabled() {
        return retryBackoff;
    }

    @Override
    public String getFirstAdUnit() {
        return firstAdUnit;
    }

    @Override
    public String getSecondAdUnit() {
        return secondAdUnit;
    }

    @Override
    public int getSwitchBarrier() {
        return switchBarrier;
    }

    @Override
    public String getPlacement() {
        return placement;
    }

    @Override
    public long getExpirationTime() {
        return expirationTime;
    }

    @Override
    public boolean isPrecacheEnabled() {
        return precacheEnabled;
    }

    @Override
    public long getPrecacheTimeShow() {
        return precacheTimeShow;
    }

    @Override
    public long getPrecacheTimeLoad() {
        return precacheTimeLoad;
    }

    @Override
    public String toString() {
        return "BannerConfigImpl{" +
                "enabled=" + enabled +
                ", firstAdUnit='" + firstAdUnit + '\'' +
                ", secondAdUnit='" + secondAdUnit + '\'' +
                ", switchBarrier=" + switchBarrier +
                ", placement='" + placement + '\'' +
                ", expirationTime=" + expirationTime +
                ", precacheEnabled=" + precacheEnabled +
                ", precacheTimeShow=" + precacheTimeShow +
                ", precacheTimeLoad=" + precacheTimeLoad +
                ", retryTimeout=" + retryTimeout +
                ", retryBackoff=" + retryBackoff +
                '}';
    }

    /**
     * The config is created with its defaults as soon as the builder is made, and each setter
     * writes straight into that instance.
     */
    static class Builder {

        private BannerConfigImpl config;

        Builder() {
            config = new BannerConfigImpl();
        }

        Builder setEnabled(final boolean enabled) {
            config.enabled = enabled;
            return this;
        }

        Builder setPlacement(final String placement) {
            config.placement = placement;
            return this;
        }

        Builder setFirstAdUnit(final String firstAdUnit) {
            config.firstAdUnit = firstAdUnit;
            return this;
        }

        Builder setSecondAdUnit(final String secondAdUnit) {
            config.secondAdUnit = secondAdUnit;
            return this;
        }

        Builder setSwitchBarrier(final int barrier) {
            config.switchBarrier = barrier;
            return this;
        }

        Builder setExpirationTime(final long expirationTime) {
            config.expirationTime = expirationTime;
            return this;
        }

        Builder setPrecacheEnabled(final boolean precacheEnabled) {
            config.precacheEnabled = precacheEnabled;
            return this;
        }

        Builder setPrecacheTimeShow(final long precacheTimeShow) {
            config.precacheTimeShow = precacheTimeShow;
            return this;
        }

        Builder setPrecacheTimeLoad(final long precacheTimeLoad) {
            config.precacheTimeLoad = precacheTimeLoad;
            return this;
        }

        Builder setRetryBackoff(final boolean retryBackoff) {
            config.retryBackoff = retryBackoff;
            return this;
        }

        /**
         * Returns the builder's own instance each time, so setters called after build change the
         * config already handed out.
         */
        public BannerConfigImpl build() {
            return config;
        }
    }
}
