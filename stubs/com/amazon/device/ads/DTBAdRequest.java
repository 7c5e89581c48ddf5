// Stand-in for the Amazon Publisher Services SDK's DTBAdRequest (not served): answers a bid for
// the slots it is given, asynchronously on the main looper. Each slot bids a price level computed
// from its size (1 + area / 16000: 320x50 gives 2); the bid id is new for each request. It fails
// when AdRegistration has no app key yet or no slot was given. Prints what it was asked.
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class DTBAdRequest {

    private final List<DTBAdSize> sizes = new ArrayList<>();

    public DTBAdRequest() {
    }

    public void setSizes(DTBAdSize... sizes) {
        this.sizes.clear();
        this.sizes.addAll(Arrays.asList(sizes));
    }

    public void loadAd(DTBAdCallback callback) {
        System.out.println("DTBAdRequest loadAd " + sizes);
        final List<DTBAdSize> asked = new ArrayList<>(sizes);
        // Unlike the SDK, no network request is made here: the bid is computed locally and posted
        // to the main looper, so it arrives only when that looper is run.
        new Handler(Looper.getMainLooper()).post(() -> {
            AdRegistration registration = AdRegistration.current();
            if (registration == null || TextUtils.isEmpty(registration.appKey)) {
                System.out.println("DTBAdRequest failed: no app key");
                callback.onFailure(new AdError("AdRegistration is not initialized with an app key"));
                return;
            }
            if (asked.isEmpty()) {
                System.out.println("DTBAdRequest failed: no slot");
                callback.onFailure(new AdError("No slot sizes in the request"));
                return;
            }
            StringBuilder slots = new StringBuilder();
            for (DTBAdSize size : asked) {
                if (slots.length() > 0) {
                    slots.append(';');
                }
                slots.append('m').append(size.width).append('x').append(size.height)
                        .append('p').append(1 + size.width * size.height / 16000);
            }
            String keywords = "amzn_b:" + UUID.randomUUID().toString().replace("-", "")
                    + ",amznslots:" + slots + (AdRegistration.isTesting() ? ",amzn_test:1" : "");
            System.out.println("DTBAdRequest bid " + keywords);
            callback.onSuccess(new DTBAdResponse(asked, keywords));
        });
    }
}
