// Stand-in for the BidMachine SDK's InterstitialRequest (not served): a full-screen ad; it bids by
// the screen's area in dp (width * height / 16000, as a banner does by its size).
package io.bidmachine.interstitial;

import android.content.Context;
import android.util.DisplayMetrics;

import io.bidmachine.AdRequest;

public class InterstitialRequest extends AdRequest<InterstitialRequest> {

    private InterstitialRequest(AdRequestListener<InterstitialRequest> listener) {
        super(listener);
    }

    @Override
    protected double price(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (metrics.widthPixels / metrics.density) * (metrics.heightPixels / metrics.density) / 16000.0;
    }

    @Override
    public String toString() {
        return "InterstitialRequest";
    }

    public static class Builder {

        private AdRequestListener<InterstitialRequest> listener;

        public Builder setListener(AdRequestListener<InterstitialRequest> listener) {
            this.listener = listener;
            return this;
        }

        public InterstitialRequest build() {
            return new InterstitialRequest(listener);
        }
    }
}
