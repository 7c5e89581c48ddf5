// Stand-in for the Amazon Publisher Services SDK's DTBAdResponse (not served): the slots that got
// a bid and the bid as MoPub keywords (amzn_b: the bid id, amznslots: one m<width>x<height>p<level>
// entry per slot, joined by ';').
package com.amazon.device.ads;

import java.util.List;

public class DTBAdResponse {

    private final List<DTBAdSize> ads;
    private final String moPubKeywords;

    DTBAdResponse(List<DTBAdSize> ads, String moPubKeywords) {
        this.ads = ads;
        this.moPubKeywords = moPubKeywords;
    }

    public List<DTBAdSize> getDTBAds() {
        return ads;
    }

    public String getMoPubKeywords() {
        return moPubKeywords;
    }
}
