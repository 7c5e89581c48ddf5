// Stand-in for the Amazon Publisher Services SDK's DTBAdCallback (not served): the answer to a
// DTBAdRequest, called on the main thread.
package com.amazon.device.ads;

public interface DTBAdCallback {

    void onFailure(AdError adError);

    void onSuccess(DTBAdResponse response);
}
