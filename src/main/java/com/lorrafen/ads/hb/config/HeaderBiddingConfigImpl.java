/*
 * Holds one Amazon config and one BidMachine config, filled in through Builder. Equality and
 * hashing cover both parts, so two configs built from equal parts compare equal and hash alike.
 * The builder writes into a single instance and build() returns that instance only once both parts
 * are set.
 */
package com.lorrafen.ads.hb.config;

import androidx.core.util.ObjectsCompat;

import com.lorrafen.ads.hb.amazon.config.AmazonConfig;
import com.lorrafen.ads.hb.bidmachine.config.BidMachineConfig;

public class HeaderBiddingConfigImpl implements HeaderBiddingConfig {

    private AmazonConfig mAmazonConfig;
    private BidMachineConfig mBidMachineConfig;

    @Override
    public AmazonConfig getAmazonConfig() {
        return mAmazonConfig;
    }

    @Override
    public BidMachineConfig getBidMachineConfig() {
        return mBidMachineConfig;
    }

    @Override
    public String toString() {
        return "HeaderBiddingConfigImpl{" +
                "mAmazonConfig=" + mAmazonConfig +
                ", mBidMachineConfig=" + mBidMachineConfig +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final HeaderBiddingConfigImpl that = (HeaderBiddingConfigImpl) o;
        // ObjectsCompat.equals treats two nulls as equal, though build() never hands out an
        // instance with a null part.
        return ObjectsCompat.equals(mAmazonConfig, that.mAmazonConfig) &&
                ObjectsCompat.equals(mBidMachineConfig, that.mBidMachineConfig);
    }

    @Override
    public int hashCode() {
        return ObjectsCompat.hash(mAmazonConfig, mBidMachineConfig);
    }

    public static class Builder {

        private HeaderBiddingConfigImpl config;

        public Builder() {
            this.config = new HeaderBiddingConfigImpl();
        }

        public Builder setAmazonConfig(AmazonConfig amazonConfig) {
            config.mAmazonConfig = amazonConfig;
            return this;
        }

        public Builder setBidMachineConfig(BidMachineConfig bidMachineConfig) {
            config.mBidMachineConfig = bidMachineConfig;
            return this;
        }

        public HeaderBiddingConfigImpl build() {
            // The check runs at build time rather than in the setters, so the parts may be set in
            // either order. Setting only the Amazon part and then calling build() throws
            // IllegalArgumentException.
            if (config.mAmazonConfig == null || config.mBidMachineConfig == null) {
                throw new IllegalArgumentException("HeaderBidding not configured");
            }
            return config;
        }

    }

}
