package com.lorrafen.ads.hb.bidmachine.config;

public interface BidMachineConfig {

    static BidMachineConfig empty() {
        return new BidMachineConfigImpl.Builder().build();
    }

    /**
     * True when banner or interstitial is enabled.
     */
    boolean isEnabled();

    boolean isBannerEnabled();

    boolean isInterEnabled();
}
