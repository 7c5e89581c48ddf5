/*
 * Reads reporting details for a MoPub interstitial out of the ad response held by its view and
 * hands them to the shared MoPubTools helpers. The ADAPTERS table maps the adapter class names the
 * SDK can report to short network labels. Line-item, network-name and click-URL lookups consult
 * that table, while creative, impression and ILRD lookups take the response alone. Each accessor
 * accepts a null interstitial and then passes a null response on, leaving MoPubTools to decide the
 * result.
 */
package com.lorrafen.ads.interstitial.mopub;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import com.lorrafen.ads.AdType;
import com.lorrafen.ads.mopub.MoPubTools;
import com.mopub.network.ImpressionData;

import java.util.Map;

final class MoPubInterstitialTools {


    // ---------------------------------- PRIVATE FIELDS ---------------------------------- //

    private static final String ADMOB = "com.mopub.mobileads.GooglePlayServicesInterstitial";
    /**
     * Fully qualified adapter class names, used only as keys of ADAPTERS, so a lookup must match
     * the whole string including its package.
     */
    private static final String AMAZON = "com.mopub.mobileads.AmazonEventInterstitial";
    private static final String APPLOVIN = "com.mopub.mobileads.AppLovinInterstitial";
    private static final String BIDMACHINE = "com.mopub.mobileads.BidMachineInterstitial";
    private static final String FACEBOOK = "com.mopub.mobileads.FacebookInterstitial";
    private static final String INMOBI = "com.mopub.mobileads.InMobiInterstitialCustomEvent";
    private static final String INNERACTIVE = "com.mopub.mobileads.InneractiveInterstitial";
    private static final String IRONSOURCE = "com.mopub.mobileads.IronSourceInterstitial";
    private static final String MOPUB_1 = "com.mopub.mobileads.HtmlInterstitial";
    private static final String MOPUB_2 = "com.mopub.mraid.MraidInterstitial";
    private static final String MOPUB_3 = "com.mopub.mraid.RewardedMraidInterstitial";
    private static final String MOPUB_4 = "com.mopub.mobileads.VastVideoInterstitial";
    private static final String MOPUB_5 = "com.mopub.mobileads.RewardedVastVideoInterstitial";
    private static final String MYTARGET = "com.mopub.mobileads.MyTargetInterstitial";
    private static final String PUBNATIVE = "com.mopub.mobileads.HyBidInterstitial";
    private static final String SMAATO_1 = "com.mopub.mobileads.SomaMopubAdapterInterstitial";
    private static final String SMAATO_2 = "com.mopub.mobileads.SomaMopubMultiFormatInterstitialAdapter";
    private static final String UNITY = "com.mopub.mobileads.UnityInterstitial";
    private static final String VERIZON = "com.mopub.mobileads.VerizonInterstitial";
    private static final String YANDEX = "com.mopub.mobileads.YandexInterstitial";


    // ---------------------------------- CONSTRUCTION ---------------------------------- //

    private MoPubInterstitialTools() {
        // Utility class, access to constructor is forbidden
    }


    // adapter class name -> network name
    private static final ArrayMap<String, String> ADAPTERS = new ArrayMap<>();
    static {
        // Several keys share one label: all five MOPUB_* adapters map to one value and both
        // SMAATO_* adapters to another, so the label alone cannot tell those adapters apart.
        // ArrayMap finds keys by binary search over their hashes, so the order of these twenty
        // puts does not affect lookups.
        ADAPTERS.put(AMAZON, "amazon");
        ADAPTERS.put(APPLOVIN, "applovin");
        ADAPTERS.put(FACEBOOK, "facebook");
        ADAPTERS.put(ADMOB, "admob");
        ADAPTERS.put(INNERACTIVE, "inneractive");
        ADAPTERS.put(IRONSOURCE, "ironsource");
        ADAPTERS.put(MOPUB_1, "mopub");
        ADAPTERS.put(MOPUB_2, "mopub");
        ADAPTERS.put(MOPUB_3, "mopub");
        ADAPTERS.put(MOPUB_4, "mopub");
        ADAPTERS.put(MOPUB_5, "mopub");
        ADAPTERS.put(SMAATO_1, "smaato");
        ADAPTERS.put(SMAATO_2, "smaato");
        ADAPTERS.put(UNITY, "unity");
        ADAPTERS.put(YANDEX, "yandex");
        ADAPTERS.put(MYTARGET, "mytarget");
        ADAPTERS.put(PUBNATIVE, "pubnative");
        ADAPTERS.put(VERIZON, "verizon");
        ADAPTERS.put(BIDMACHINE, "bidmachine");
        ADAPTERS.put(INMOBI, "inmobi");
    }

    static Map<String, String> getLineItems(@Nullable com.mopub.mobileads.MoPubInterstitial interstitial) {
        // Only a null interstitial short-circuits to a null response; a non-null one is read
        // through its view to reach the response.
        return MoPubTools.getLineItems(interstitial != null ? interstitial.getView().getAdResponse() : null, ADAPTERS);
    }

    static String getNetworkName(@Nullable com.mopub.mobileads.MoPubInterstitial interstitial) {
        return MoPubTools.getNetworkName(interstitial != null ? interstitial.getView().getAdResponse() : null, ADAPTERS);
    }

    static String getCreativeId(@Nullable com.mopub.mobileads.MoPubInterstitial interstitial) {
        return MoPubTools.getCreativeId(interstitial != null ? interstitial.getView().getAdResponse() : null);
    }

    static String getClickTrackingUrl(@Nullable com.mopub.mobileads.MoPubInterstitial interstitial) {
        // Resolves against index 0 of the interstitial type, the same slot MoPubInterstitialLogger
        // clears in ClickUrlStorage at each request.
        return MoPubTools.getClickTrackingUrl(interstitial != null ? interstitial.getView().getAdResponse() : null, ADAPTERS, AdType.INTERSTITIAL, 0);
    }

    static String getRealClickTrackingUrl(@Nullable com.mopub.mobileads.MoPubInterstitial interstitial) {
        // Makes the same MoPubTools call with the same arguments as getClickTrackingUrl, so both
        // return what that helper gives for this response.
        return MoPubTools.getClickTrackingUrl(interstitial != null ? interstitial.getView().getAdResponse() : null, ADAPTERS, AdType.INTERSTITIAL, 0);
    }

    static ImpressionData getImpressionData(@Nullable com.mopub.mobileads.MoPubInterstitial interstitial) {
        // Takes the response alone, with no adapter table.
        return MoPubTools.getImpressionData(interstitial != null ? interstitial.getView().getAdResponse() : null);
    }

    static Bundle getIlrdData(@Nullable com.mopub.mobileads.MoPubInterstitial interstitial) {
        // Returns a Bundle rather than a map, with the response as its only input.
        return MoPubTools.getIlrdData(interstitial != null ? interstitial.getView().getAdResponse() : null);
    }

}
