/*
 * Holds ad click URLs in static state shared by every caller, and each method except the warning
 * logger takes the class lock. A banner request first calls clear(BANNER, slot) to pick the slot.
 * storeUrl then writes the URL it is given into whichever slot was picked last. Readers fetch that
 * URL later by slot, or by ad type for interstitial and rewarded.
 */
package com.lorrafen.ads.safety;

import androidx.annotation.Nullable;

import com.lorrafen.ads.AdLog;
import com.lorrafen.ads.AdType;
import com.lorrafen.ads.LogTag;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the click URL the acceptors find in the latest ad response of each type, read back as the
 * clickTrackingUrl of ad events. Banners keep one URL per slot: clear(BANNER, slot) before a
 * slot's request makes it the slot that the next banner response is stored for. Interstitial and
 * rewarded have one slot each.
 */
public final class ClickUrlStorage {

    /**
     * Keyed by slot index; a slot with no stored URL reads back as null.
     */
    private static final Map<Integer, String> sBannerUrls = new HashMap<>();
    /**
     * Starts at 0, so a banner URL stored before any clear(BANNER, ...) goes to slot 0.
     */
    private static int sBannerSlot;
    @Nullable
    private static String sInterstitialUrl;
    @Nullable
    private static String sRewardedUrl;

    private ClickUrlStorage() {
    }

    /**
     * The index matters only for banners. Example: clear(BANNER, 2) and then storeUrl(BANNER, u,
     * n) leave u under slot 2 until slot 2 is cleared again. Any type other than the three cases
     * changes nothing.
     */
    public static synchronized void clear(AdType adType, int index) {
        switch (adType) {
            case BANNER:
                sBannerSlot = index;
                sBannerUrls.remove(index);
                break;
            case INTERSTITIAL:
                sInterstitialUrl = null;
                break;
            case REWARDED:
                sRewardedUrl = null;
                break;
            default:
        }
    }

    public static synchronized void storeUrl(AdType adType, String url, String network) {
        // The debug line is written first, even for a type that is then not stored.
        AdLog.d(LogTag.SAFETY, "%s %s click url: %s", network, adType.name, url);
        switch (adType) {
            case BANNER:
                sBannerUrls.put(sBannerSlot, url);
                break;
            case INTERSTITIAL:
                sInterstitialUrl = url;
                break;
            case REWARDED:
                sRewardedUrl = url;
                break;
            default:
        }
    }

    @Nullable
    public static synchronized String getBannerClickUrl(int index) {
        return sBannerUrls.get(index);
    }

    @Nullable
    public static synchronized String getInterstitialClickUrl() {
        return sInterstitialUrl;
    }

    @Nullable
    public static synchronized String getRewardedClickUrl() {
        return sRewardedUrl;
    }

    /**
     * A response in which no click URL was found is logged whole, so its format can be looked at.
     */
    public static void logUndefinedResponse(String body, String network) {
        AdLog.w(LogTag.SAFETY, "no click url in " + network + " response: " + body);
    }
}
