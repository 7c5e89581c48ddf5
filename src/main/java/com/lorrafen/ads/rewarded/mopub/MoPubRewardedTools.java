/*
 * Reads details of a given ad unit's current MoPub rewarded ad by fetching its ad response from
 * MoPubRewardedVideoManager and passing that response to shared MoPubTools helpers. The ADAPTERS
 * table translates adapter class names into short network labels, used for network names, line
 * items and click-tracking URLs. Every getter fetches the response again on each call, so its
 * result follows whatever ad the unit holds at that moment.
 */
package com.lorrafen.ads.rewarded.mopub;

import android.os.Bundle;

import androidx.collection.ArrayMap;

import com.lorrafen.ads.AdType;
import com.lorrafen.ads.mopub.MoPubTools;
import com.mopub.mobileads.MoPubRewardedVideoManager;
import com.mopub.network.ImpressionData;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

final class MoPubRewardedTools {

    private static final String ADMOB = "com.mopub.mobileads.GooglePlayServicesRewardedVideo";
    private static final String APPLOVIN = "com.mopub.mobileads.AppLovinRewardedVideo";
    private static final String BIDMACHINE = "com.mopub.mobileads.BidMachineRewardedVideo";
    private static final String FACEBOOK = "com.mopub.mobileads.FacebookRewardedVideo";
    private static final String INNERACTIVE = "com.mopub.mobileads.InneractiveRewardedVideo";
    private static final String IRONSOURCE = "com.mopub.mobileads.IronSourceRewardedVideo";
    private static final String MOPUB_1 = "com.mopub.mobileads.MoPubRewardedPlayable";
    private static final String MOPUB_2 = "com.mopub.mobileads.MoPubRewardedVideo";
    private static final String MYTARGET = "com.mopub.mobileads.MyTargetRewardedVideo";
    private static final String SMAATO = "com.mopub.mobileads.SomaMopubRewardedVideoAdapter";
    private static final String UNITY = "com.mopub.mobileads.UnityRewardedVideo";
    private static final String VERIZON = "com.mopub.mobileads.VerizonRewardedVideo";

    /**
     * Maps twelve adapter class names to eleven labels, because both MoPub classes share "mopub".
     */
    private static final ArrayMap<String, String> ADAPTERS = new ArrayMap<>();

    static {
        // Filled once in this static initializer and never changed afterwards by the shown code,
        // so every helper reads the same table.
        ADAPTERS.put(APPLOVIN, "applovin");
        ADAPTERS.put(FACEBOOK, "facebook");
        ADAPTERS.put(ADMOB, "admob");
        ADAPTERS.put(SMAATO, "smaato");
        ADAPTERS.put(UNITY, "unity");
        ADAPTERS.put(IRONSOURCE, "ironsource");
        ADAPTERS.put(MOPUB_1, "mopub");
        ADAPTERS.put(MOPUB_2, "mopub");
        ADAPTERS.put(INNERACTIVE, "inneractive");
        ADAPTERS.put(MYTARGET, "mytarget");
        ADAPTERS.put(BIDMACHINE, "bidmachine");
        ADAPTERS.put(VERIZON, "verizon");
    }

    private MoPubRewardedTools() {
    }

    /**
     * Returns eight of the twelve mapped adapters: the two MoPub classes and the BIDMACHINE and
     * VERIZON entries are left out. The list comes from Arrays.asList, so it is fixed-size and
     * callers cannot add to it.
     */
    static List<String> getNetworksToInit() {
        return Arrays.asList(
                APPLOVIN,
                FACEBOOK,
                ADMOB,
                SMAATO,
                UNITY,
                IRONSOURCE,
                INNERACTIVE,
                MYTARGET);
    }

    /**
     * Line items are labelled through ADAPTERS, as are network names and click-tracking URLs.
     */
    static Map<String, String> getLineItems(String adUnitId) {
        return MoPubTools.getLineItems(MoPubRewardedVideoManager.getAdResponse(adUnitId), ADAPTERS);
    }

    static String getNetworkName(String adUnitId) {
        return MoPubTools.getNetworkName(MoPubRewardedVideoManager.getAdResponse(adUnitId), ADAPTERS);
    }

    static String getCreativeId(String adUnitId) {
        return MoPubTools.getCreativeId(MoPubRewardedVideoManager.getAdResponse(adUnitId));
    }

    /**
     * Reads the URL for rewarded slot 0, the same slot MoPubRewardedLogger clears on each request.
     */
    static String getClickTrackingUrl(String adUnitId) {
        return MoPubTools.getClickTrackingUrl(MoPubRewardedVideoManager.getAdResponse(adUnitId), ADAPTERS,
                AdType.REWARDED, 0);
    }

    static String getRealClickTrackingUrl(String adUnitId) {
        return MoPubTools.getClickTrackingUrl(MoPubRewardedVideoManager.getAdResponse(adUnitId), ADAPTERS,
                AdType.REWARDED, 0);
    }

    /**
     * This getter, like the creative ID and ILRD readers, needs only the ad response and not the
     * ADAPTERS table.
     */
    static ImpressionData getImpressionData(String adUnitId) {
        return MoPubTools.getImpressionData(MoPubRewardedVideoManager.getAdResponse(adUnitId));
    }

    static Bundle getIlrdData(String adUnitId) {
        return MoPubTools.getIlrdData(MoPubRewardedVideoManager.getAdResponse(adUnitId));
    }
}
