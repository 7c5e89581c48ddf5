// Stand-in for the BidMachine SDK's AdRequest (not served): request() runs an auction for the ad
// the request describes, asynchronously on the main looper, and tells the listener: failed while
// BidMachine is not initialized, else success with a result whose price the subclass computes
// from the request. Prints what it was asked.
package io.bidmachine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.bidmachine.models.AuctionResult;
import io.bidmachine.utils.BMError;

import java.util.UUID;

public abstract class AdRequest<SelfType extends AdRequest<SelfType>> {

    public interface AdRequestListener<AdRequestType extends AdRequest<AdRequestType>> {

        void onRequestSuccess(AdRequestType request, AuctionResult auctionResult);

        void onRequestFailed(AdRequestType request, BMError error);

        /**
         * This stub never calls it, whereas in BidMachine it reports an auction result that
         * expired before it was used.
         */
        void onRequestExpired(AdRequestType request);
    }

    private final AdRequestListener<SelfType> listener;
    private volatile AuctionResult auctionResult;

    protected AdRequest(AdRequestListener<SelfType> listener) {
        this.listener = listener;
    }

    /**
     * The price, in USD, bid for the ad this request describes.
     */
    protected abstract double price(Context context);

    @SuppressWarnings("unchecked")
    public void request(Context context) {
        System.out.println("BidMachine request " + this);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!BidMachine.isInitialized()) {
                System.out.println("BidMachine request failed: not initialized");
                listener.onRequestFailed((SelfType) this, new BMError("BidMachine is not initialized"));
                return;
            }
            auctionResult = new AuctionResult(UUID.randomUUID().toString(), price(context));
            System.out.println("BidMachine request won " + auctionResult.getId() + " at " + auctionResult.getPrice());
            listener.onRequestSuccess((SelfType) this, auctionResult);
        });
    }

    AuctionResult getAuctionResult() {
        return auctionResult;
    }
}
