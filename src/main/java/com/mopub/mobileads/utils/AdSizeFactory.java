/*
 * Works out a banner AdSize from MoPub extras. Server extras come first, as strings parsed to
 * ints. Local extras are the fallback, as Integer objects. If neither gives both a width and a
 * height, null is returned.
 */
package com.mopub.mobileads.utils;

import android.util.Log;

import com.yandex.mobile.ads.AdSize;

import java.util.Map;

public final class AdSizeFactory {

    /**
     * Initializes a {@link AdSize} instance from server extras or local extras, null otherwise.
     *
     * @param serverExtras server extras.
     * @param localExtras local extras.
     *
     * @return {@link AdSize} instance, null otherwise.
     */
    public static AdSize createAdSize(final Map<String, String> serverExtras,
                                      final Map<String, Object> localExtras) {
        // A valid server size wins even when the local extras also hold a size.
        AdSize adSize = parseAdSizeFromExtras(serverExtras);
        if (adSize != null) {
            return adSize;
        }
        // Only Integer instances count, so a Long or a String stored under these keys is ignored.
        final Integer width = getIntegerValue(localExtras, "com_mopub_ad_width");
        final Integer height = getIntegerValue(localExtras, "com_mopub_ad_height");
        if (width != null && height != null) {
            adSize = new AdSize(width, height);
        }
        return adSize;
    }

    private static AdSize parseAdSizeFromExtras(final Map<String, String> extras) {
        AdSize adSize = null;
        try {
            // A missing key yields null, and Integer.parseInt(null) throws NumberFormatException,
            // so a missing or non-numeric value lands in the catch. For example, "320" and "50"
            // give 320x50, while "320px" gives null. A null extras map would throw an uncaught
            // NullPointerException.
            final String widthStr = extras.get("adWidth");
            final String heightStr = extras.get("adHeight");
            final int width = Integer.parseInt(widthStr);
            final int height = Integer.parseInt(heightStr);
            adSize = new AdSize(width, height);
        } catch (NumberFormatException e) {
            Log.w("Yandex MoPub Adapter", "Exception during ad size parsing from server extras.");
        }
        return adSize;
    }

    private static Integer getIntegerValue(final Map<String, Object> localExtras,
                                           final String key) {
        final Object value = localExtras.get(key);
        Integer integerValue = null;
        if (value instanceof Integer) {
            integerValue = (Integer) value;
        }
        return integerValue;
    }
}
