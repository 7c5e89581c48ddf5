/*
 * Picks a URL from a myTarget ad JSON object and stores it as a banner click URL, but only when
 * the ad type is "html". The URL is tried in order: a percent-encoded market link inside source,
 * then domain, then trackingLink. Errors are caught and logged.
 */
package com.lorrafen.ads.safety;

import com.lorrafen.ads.AdLog;
import com.lorrafen.ads.AdType;
import com.lorrafen.ads.LogTag;

import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class MyTargetAcceptor {

    private static final Pattern MARKET_PATTERN = Pattern.compile("market%3A%2F%2Fdetails%3Fid%3D\\w+(\\.\\w+)+");

    public static void logAdResponse(final JSONObject ad) {
        try {
            AdType adType = null;
            if (ad.has("type")) {
                if ("html".equals(ad.getString("type"))) {
                    adType = AdType.BANNER;
                }
            }
            String url = null;
            if (ad.has("source")) {
                Matcher m = MARKET_PATTERN.matcher(ad.getString("source"));
                if (m.find()) {
                    url = URLDecoder.decode(m.group(), "UTF-8");
                }
            }
            if (url == null) {
                if (ad.has("domain")) {
                    url = ad.getString("domain");
                } else if (ad.has("trackingLink")) {
                    url = ad.getString("trackingLink");
                }
            }
            // This logging runs before the type check, so a non-html ad with no URL is logged but
            // never stored.
            if (url == null) {
                url = "undefined";
                ClickUrlStorage.logUndefinedResponse(ad.toString(), "mytarget");
            }
            if (adType != null) {
                ClickUrlStorage.storeUrl(adType, url, "mytarget");
            }
        } catch (Throwable e) {
            AdLog.e(LogTag.SDK, "logAdResponse()", e);
        }
    }
}
