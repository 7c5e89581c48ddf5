/*
 * Read-only view of one ad network setup; empty() yields an instance with nothing set, so it
 * reports disabled.
 */
package com.lorrafen.ads.hb.amazon.config;

public interface AmazonConfig {

    static AmazonConfig empty() {
        return new AmazonConfigImpl.Builder().build();
    }

    boolean isEnabled();

    String getAppKey();

    String getBannerSlotUuid();

    String getInterstitialSlotUuid();
}
