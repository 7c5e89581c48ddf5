/*
 * Turns a MoPub banner view into the values that the banner logger reports: network name, creative
 * id, click tracking URL, line items, impression data and ILRD bundle. Each helper reads the
 * view's current ad response and passes it to MoPubTools. Where a network label is needed, the
 * ADAPTERS table is passed as well. The table maps adapter class names to short network labels.
 */
package com.lorrafen.ads.banner;

import android.os.Bundle;

import androidx.collection.ArrayMap;

import com.lorrafen.ads.AdType;
import com.lorrafen.ads.mopub.MoPubTools;
import com.mopub.mobileads.MoPubView;
import com.mopub.network.ImpressionData;

import java.util.Map;

final class MoPubBannerTools {

    private static final String ADMOB = "com.mopub.mobileads.GooglePlayServicesBanner";
    private static final String AMAZON = "com.mopub.mobileads.AmazonEventBanner";
    private static final String APPLOVIN = "com.mopub.mobileads.AppLovinBanner";
    private static final String FACEBOOK = "com.mopub.mobileads.FacebookBanner";
    private static final String MOPUB_1 = "com.mopub.mobileads.HtmlBanner";
    private static final String MOPUB_2 = "com.mopub.mraid.MraidBanner";
    private static final String INNERACTIVE_1 = "com.mopub.mobileads.InneractiveBanner";
    private static final String INNERACTIVE_2 = "com.mopub.mobileads.InneractiveRectangle";
    private static final String SMAATO = "com.mopub.mobileads.SomaMopubAdapter";
    private static final String YANDEX = "com.mopub.mobileads.YandexBanner";
    private static final String MYTARGET = "com.mopub.mobileads.MyTargetBanner";
    private static final String PUBNATIVE_1 = "com.mopub.mobileads.HyBidBanner";
    private static final String PUBNATIVE_2 = "com.mopub.mobileads.HyBidMRect";
    private static final String PUBNATIVE_3 = "com.mopub.mobileads.HyBidLeaderboard";
    private static final String VERIZON = "com.mopub.mobileads.VerizonBanner";
    private static final String BIDMACHINE = "com.mopub.mobileads.BidMachineBanner";
    private static final String INMOBI = "com.mopub.mobileads.InMobiBannerCustomEvent";

    /**
     * Keys are adapter class names and values are network labels; several class names share a
     * label, so HtmlBanner and MraidBanner both report "mopub" and the three HyBid classes all
     * report "pubnative".
     */
    private final static ArrayMap<String, String> ADAPTERS;

    static {
        ADAPTERS = new ArrayMap<>();
        ADAPTERS.put(AMAZON, "amazon");
        ADAPTERS.put(APPLOVIN, "applovin");
        ADAPTERS.put(FACEBOOK, "facebook");
        ADAPTERS.put(ADMOB, "admob");
        ADAPTERS.put(MOPUB_1, "mopub");
        ADAPTERS.put(MOPUB_2, "mopub");
        ADAPTERS.put(INNERACTIVE_1, "inneractive");
        ADAPTERS.put(INNERACTIVE_2, "inneractive");
        ADAPTERS.put(SMAATO, "smaato");
        ADAPTERS.put(YANDEX, "yandex");
        ADAPTERS.put(MYTARGET, "mytarget");
        ADAPTERS.put(PUBNATIVE_1, "pubnative");
        ADAPTERS.put(PUBNATIVE_2, "pubnative");
        ADAPTERS.put(PUBNATIVE_3, "pubnative");
        ADAPTERS.put(VERIZON, "verizon");
        ADAPTERS.put(BIDMACHINE, "bidmachine");
        ADAPTERS.put(INMOBI, "inmobi");
    }

    private MoPubBannerTools() {
    }

    /**
     * The ADAPTERS table is passed along here so that line items can be labelled by network.
     */
    static Map<String, String> getLineItems(final MoPubView bannerView) {
        return MoPubTools.getLineItems(bannerView.getAdResponse(), ADAPTERS);
    }

    static ImpressionData getImpressionData(final MoPubView bannerView) {
        return MoPubTools.getImpressionData(bannerView.getAdResponse());
    }

    static Bundle getIlrdData(final MoPubView bannerView) {
        return MoPubTools.getIlrdData(bannerView.getAdResponse());
    }

    static String getNetworkName(final MoPubView bannerView) {
        return MoPubTools.getNetworkName(bannerView.getAdResponse(), ADAPTERS);
    }

    static String getCreativeId(final MoPubView bannerView) {
        return MoPubTools.getCreativeId(bannerView.getAdResponse());
    }

    /**
     * The banner type and slot index go with the response, so the lookup is scoped to this banner
     * slot.
     */
    static String getClickTrackingUrl(final MoPubView bannerView, final int index) {
        return MoPubTools.getClickTrackingUrl(bannerView.getAdResponse(), ADAPTERS, AdType.BANNER, index);
    }

    /**
     * Uses the same arguments as getClickTrackingUrl; the click event in the banner logger calls
     * this one.
     */
    static String getRealClickTrackingUrl(final MoPubView bannerView, final int index) {
        return MoPubTools.getClickTrackingUrl(bannerView.getAdResponse(), ADAPTERS, AdType.BANNER, index);
    }

}
