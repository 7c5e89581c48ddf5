/*
 * Groups the Amazon and BidMachine header-bidding settings. empty() fills both parts with each
 * provider's own empty config, which passes the builder's non-null check.
 */
package com.lorrafen.ads.hb.config;

import com.lorrafen.ads.hb.amazon.config.AmazonConfig;
import com.lorrafen.ads.hb.bidmachine.config.BidMachineConfig;

public interface HeaderBiddingConfig {

    static HeaderBiddingConfig empty() {
        return new HeaderBiddingConfigImpl.Builder()
                .setAmazonConfig(AmazonConfig.empty())
                .setBidMachineConfig(BidMachineConfig.empty())
                .build();
    }

    AmazonConfig getAmazonConfig();

    BidMachineConfig getBidMachineConfig();

}
