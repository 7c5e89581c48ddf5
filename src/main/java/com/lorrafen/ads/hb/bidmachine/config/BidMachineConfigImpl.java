/*
 * Stores the two BidMachine ad-format flags, both false until set through Builder, and reports the
 * feature as on when either flag is on. The private constructor leaves Builder as the only way to
 * make instances, and equality and hashing cover both flags.
 */
package com.lorrafen.ads.hb.bidmachine.config;

import androidx.core.util.ObjectsCompat;

class BidMachineConfigImpl implements BidMachineConfig {

    private boolean bannerEnabled = false;
    private boolean interEnabled = false;

    private BidMachineConfigImpl() {
    }

    @Override
    public boolean isEnabled() {
        // With banner false and inter true this returns true; only both flags false gives false.
        return bannerEnabled || interEnabled;
    }

    @Override
    public boolean isBannerEnabled() {
        return bannerEnabled;
    }

    @Override
    public boolean isInterEnabled() {
        return interEnabled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final BidMachineConfigImpl that = (BidMachineConfigImpl) o;
        return bannerEnabled == that.bannerEnabled &&
                interEnabled == that.interEnabled;
    }

    @Override
    public int hashCode() {
        return ObjectsCompat.hash(bannerEnabled, interEnabled);
    }

    @Override
    public String toString() {
        return "BidMachineConfigImpl{" +
                "bannerEnabled=" + bannerEnabled +
                ", interEnabled=" + interEnabled +
                '}';
    }

    /**
     * Package-private, so instances come from the deserializer or BidMachineConfig.empty(), which
     * builds with both flags left false.
     */
    static class Builder {

        private BidMachineConfigImpl config;

        Builder() {
            this.config = new BidMachineConfigImpl();
        }

        Builder setBannerEnabled(boolean isEnabled) {
            config.bannerEnabled = isEnabled;
            return this;
        }

        Builder setInterEnabled(boolean isEnabled) {
            config.interEnabled = isEnabled;
            return this;
        }

        public BidMachineConfigImpl build() {
            return config;
        }

    }

}
