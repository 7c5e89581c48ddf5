// Stand-in for the MoPub SDK's AdResponse (not served): the answer to one ad request. With no ad
// server here, the line item is chosen from the request itself: a BidMachine header-bidding
// keyword (bm_pf:<cpm>) wins with its price, else the stand-in's own creative of that format at its
// house price.
package com.mopub.network;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdResponse {

    private static final Pattern BID_PRICE = Pattern.compile("bm_pf:(\\d+(?:\\.\\d+)?)");

    private final String mCustomEventClassName;
    private final String mCreativeId;
    private final String mBeforeLoadUrl;
    private final Map<String, String> mServerExtras = new HashMap<>();
    private final Map<String, String> mAdapterExtras = new HashMap<>();
    private final ImpressionData mImpressionData;

    /**
     * @param adFormat "banner", "interstitial" or "rewarded"
     */
    AdResponse(String adUnitId, String adFormat, String keywords) {
        final String requestId = UUID.randomUUID().toString();
        final Matcher bid = BID_PRICE.matcher(keywords != null ? keywords : "");
        final boolean bidWins = bid.find();
        final String network = bidWins ? "bidmachine" : "mopub";
        final double cpm;
        switch (adFormat) {
            case "banner":
                mCustomEventClassName = bidWins ? "com.mopub.mobileads.BidMachineBanner" : "com.mopub.mobileads.HtmlBanner";
                cpm = bidWins ? Double.parseDouble(bid.group(1)) : 0.10;
                break;
            case "interstitial":
                mCustomEventClassName = bidWins ? "com.mopub.mobileads.BidMachineInterstitial" : "com.mopub.mobileads.HtmlInterstitial";
                cpm = bidWins ? Double.parseDouble(bid.group(1)) : 1.00;
                break;
            case "rewarded":
                mCustomEventClassName = bidWins ? "com.mopub.mobileads.BidMachineRewardedVideo" : "com.mopub.mobileads.MoPubRewardedVideo";
                cpm = bidWins ? Double.parseDouble(bid.group(1)) : 2.00;
                break;
            default:
                throw new IllegalArgumentException("unknown ad format " + adFormat);
        }
        // one creative per ad unit and line item, so its id is stable across requests
        mCreativeId = Integer.toHexString((adUnitId + "|" + mCustomEventClassName).hashCode());
        mBeforeLoadUrl = "https://ads.mopub.com/m/attempt?id=" + adUnitId + "&request_id=" + requestId;
        mImpressionData = new ImpressionData(requestId, adUnitId, adFormat, network, "USD", cpm / 1000);
    }

    public String getCustomEventClassName() {
        return mCustomEventClassName;
    }

    public Map<String, String> getServerExtras() {
        return mServerExtras;
    }

    public Map<String, String> getAdapterExtras() {
        return mAdapterExtras;
    }

    /**
     * The stand-in serves no DSP creatives, so there is no DSP creative id.
     */
    public String getDspCreativeId() {
        return null;
    }

    public String getCreativeId() {
        return mCreativeId;
    }

    public String getBeforeLoadUrl() {
        return mBeforeLoadUrl;
    }

    public ImpressionData getImpressionData() {
        return mImpressionData;
    }

    @Override
    public String toString() {
        return mCustomEventClassName + " creative " + mCreativeId + " " + mImpressionData;
    }
}
