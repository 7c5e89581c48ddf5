// Stand-in for the BidMachine SDK's BannerRequest (not served): a banner of a given size; it bids
// by the banner's area (1 USD for 320x50, width * height / 16000).
package io.bidmachine.banner;

import android.content.Context;

import io.bidmachine.AdRequest;

public class BannerRequest extends AdRequest<BannerRequest> {

    private final BannerSize size;

    private BannerRequest(BannerSize size, AdRequestListener<BannerRequest> listener) {
        super(listener);
        this.size = size;
    }

    @Override
    protected double price(Context context) {
        return size.width * size.height / 16000.0;
    }

    @Override
    public String toString() {
        return "BannerRequest " + size;
    }

    public static class Builder {

        private BannerSize size = BannerSize.Size_320x50;
        private AdRequestListener<BannerRequest> listener;

        public Builder setSize(BannerSize size) {
            this.size = size;
            return this;
        }

        public Builder setListener(AdRequestListener<BannerRequest> listener) {
            this.listener = listener;
            return this;
        }

        public BannerRequest build() {
            return new BannerRequest(size, listener);
        }
    }
}
