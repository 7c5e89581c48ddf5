/*
 * Holds one parsed configuration, filled only through the nested Builder because the constructor
 * is private. The Builder creates a single instance up front, and each setter writes straight into
 * that instance's fields. build returns that same object, so a setter called after build still
 * changes the returned config. equals and hashCode cover all four raw fields, so two configs built
 * from the same values compare equal.
 */
package com.lorrafen.ads.hb.amazon.config;

import android.text.TextUtils;

class AmazonConfigImpl implements AmazonConfig {

    private boolean enabled = false;
    private String appKey;
    private String bannerSlotUuid;
    private String interstitialSlotUuid;

    private AmazonConfigImpl() {
    }

    @Override
    public boolean isEnabled() {
        // The enabled flag alone is not enough: with a null or empty app key the config reports
        // disabled, e.g. enabled=true with appKey="" gives false.
        return enabled && !TextUtils.isEmpty(appKey);
    }

    @Override
    public String getAppKey() {
        return appKey;
    }

    @Override
    public String getBannerSlotUuid() {
        return bannerSlotUuid;
    }

    @Override
    public String getInterstitialSlotUuid() {
        return interstitialSlotUuid;
    }

    @Override
    public String toString() {
        return "AmazonConfigImpl{" +
                "enabled=" + enabled +
                ", appKey='" + appKey + '\'' +
                ", bannerSlotUuid='" + bannerSlotUuid + '\'' +
                ", interstitialSlotUuid='" + interstitialSlotUuid + '\'' +
                '}';
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final AmazonConfigImpl that = (AmazonConfigImpl) o;

        // Compares the stored flag, not isEnabled(), so enabled=true with no app key differs from
        // enabled=false even though both report disabled.
        if (enabled != that.enabled) return false;
        if (appKey != null ? !appKey.equals(that.appKey) : that.appKey != null) return false;
        if (bannerSlotUuid != null ? !bannerSlotUuid.equals(that.bannerSlotUuid) : that.bannerSlotUuid != null)
            return false;
        return interstitialSlotUuid != null ? interstitialSlotUuid.equals(that.interstitialSlotUuid) : that.interstitialSlotUuid == null;
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier fold over the same four fields that equals checks, so equal
        // configs hash equally.
        int result = (enabled ? 1 : 0);
        result = 31 * result + (appKey != null ? appKey.hashCode() : 0);
        result = 31 * result + (bannerSlotUuid != null ? bannerSlotUuid.hashCode() : 0);
        result = 31 * result + (interstitialSlotUuid != null ? interstitialSlotUuid.hashCode() : 0);
        return result;
    }

    static class Builder {

        private AmazonConfigImpl config = new AmazonConfigImpl();

        Builder setEnabled(final boolean enabled) {
            config.enabled = enabled;
            return this;
        }

        Builder setAppKey(final String appKey) {
            config.appKey = appKey;
            return this;
        }

        Builder setBannerSlotUuid(final String bannerSlotUuid) {
            config.bannerSlotUuid = bannerSlotUuid;
            return this;
        }

        Builder setInterstitialSlotUuid(final String interstitialSlotUuid) {
            config.interstitialSlotUuid = interstitialSlotUuid;
            return this;
        }

        public AmazonConfigImpl build() {
            return config;
        }

    }

}
