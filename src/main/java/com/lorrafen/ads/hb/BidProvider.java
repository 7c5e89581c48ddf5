/*
 * Merges the current header-bidding bids from an Amazon manager and a BidMachine manager into one
 * comma-separated string per ad type. It also forwards each part of a combined config to the
 * matching manager.
 */
package com.lorrafen.ads.hb;

import android.content.Context;

import com.lorrafen.ads.AdLog;
import com.lorrafen.ads.AdType;
import com.lorrafen.ads.LogTag;
import com.lorrafen.ads.hb.amazon.AmazonHeaderBiddingManager;
import com.lorrafen.ads.hb.bidmachine.BidMachineHeaderBiddingManager;
import com.lorrafen.ads.hb.config.HeaderBiddingConfig;
import com.lorrafen.extensions.TextExtKt;

/**
 * Collect {@link BidMachineHeaderBiddingManager} and {@link AmazonHeaderBiddingManager} bids
 */
public class BidProvider {

    private final AmazonHeaderBiddingManager mAmazonHBManager;
    private final BidMachineHeaderBiddingManager mBidMachineHBManager;

    public BidProvider(Context context) {
        mAmazonHBManager = new AmazonHeaderBiddingManager(context);
        mBidMachineHBManager = new BidMachineHeaderBiddingManager(context);
    }

    /**
     * Returns an empty string when neither manager is enabled. Otherwise Amazon's bid comes first,
     * so "a:1" and "b:2" give "a:1,b:2", and an empty part is dropped with no stray comma.
     */
    public String getBid(AdType type) {
        if (!isEnabled()) {
            return "";
        }

        StringBuilder stringBuilder = new StringBuilder();
        String amazonBid = mAmazonHBManager.getBid(type);
        if (TextExtKt.nonEmpty(amazonBid)) {
            stringBuilder.append(amazonBid);
        }
        String bidMachineBid = mBidMachineHBManager.getBid(type);
        if (TextExtKt.nonEmpty(bidMachineBid)) {
            // The comma goes in only when Amazon already added a bid, so a lone BidMachine bid has
            // no leading separator.
            if (TextExtKt.nonEmpty(stringBuilder)) {
                stringBuilder
                        .append(",");
            }
            stringBuilder.append(bidMachineBid);
        }

        AdLog.v(LogTag.SDK, "BidProvider HB. Final bid for %s = %s", type, stringBuilder);
        return stringBuilder.toString();
    }

    public void setConfig(HeaderBiddingConfig headerBiddingConfig) {
        AdLog.v(LogTag.SDK, "BidProvider HB. config update");
        mAmazonHBManager.setConfig(headerBiddingConfig.getAmazonConfig());
        mBidMachineHBManager.setConfig(headerBiddingConfig.getBidMachineConfig());
    }

    /**
     * True if either manager is enabled; each manager's own getBid still runs and applies its own
     * check.
     */
    private boolean isEnabled() {
        return mAmazonHBManager.isEnabled() || mBidMachineHBManager.isEnabled();
    }
}
