/*
 * Scans an AppLovin ad response with regular expressions and records its click URL in
 * ClickUrlStorage under an ad type. Only responses whose ad_size is INTER go further. Their
 * ad_type selects interstitial or rewarded storage. The URL comes from a tracking URL or else a
 * "URL over" link, with the ad_id appended when one is found. Any exception is caught and logged,
 * so callers never see a failure.
 */
package com.lorrafen.ads.safety;

import com.lorrafen.ads.AdLog;
import com.lorrafen.ads.AdType;
import com.lorrafen.ads.LogTag;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApplovinAcceptor {

    private static final Pattern AD_SIZE_PATTERN = Pattern.compile("\"ad_size\":\"(\\w+)\"");

    private static final String AD_SIZE_INTER = "INTER";

    private static final Pattern AD_TYPE_PATTERN = Pattern.compile("\"ad_type\":\"(\\w+)\"");

    private static final Pattern AD_ID_PATTERN = Pattern.compile("\"ad_id\":(\\d+)");

    /**
     * The pattern expects backslash-escaped quotes, meaning the markup sits inside a JSON string,
     * and it captures up to the next backslash.
     */
    private static final Pattern TRACKING_URL_PATTERN = Pattern.compile("var trackingUrl = \\\\\"([^\\\\]+)\\\\\"");

    private static final Pattern URL_OVER_PATTERN = Pattern.compile("class=\\\\\"URL over\\\\\" href=\\\\\"([^\\\\]+)\\\\\"");

    public static void logAdResponse(String html) {
        try {
            String type = null;
            {
                Matcher m = AD_SIZE_PATTERN.matcher(html);
                if (m.find()) {
                    // Any size other than INTER leaves type null, and nothing is logged or stored.
                    if (AD_SIZE_INTER.equals(m.group(1))) {
                        m = AD_TYPE_PATTERN.matcher(html);
                        if (m.find()) {
                            type = m.group(1);
                        }
                    }
                }
            }
            if (type != null) {
                String url = null;
                {
                    Matcher m = TRACKING_URL_PATTERN.matcher(html);
                    if (m.find()) {
                        url = m.group(1);
                    } else {
                        m = URL_OVER_PATTERN.matcher(html);
                        if (m.find()) {
                            url = m.group(1);
                        }
                    }
                }
                {
                    Matcher m = AD_ID_PATTERN.matcher(html);
                    String id = null;
                    if (m.find()) {
                        id = m.group(1);
                    }
                    if (url == null) {
                        url = "undefined";
                        ClickUrlStorage.logUndefinedResponse(html, "applovin");
                    } else if (id != null) {
                        url += "&ad_id=" + id;
                    }
                }
                // Only REGULAR and VIDEOA are stored, but an undefined-URL response has already
                // been logged even when the type matches neither.
                switch (type) {
                    case "REGULAR":
                        ClickUrlStorage.storeUrl(AdType.INTERSTITIAL, url, "applovin");
                        break;
                    case "VIDEOA":
                        ClickUrlStorage.storeUrl(AdType.REWARDED, url, "applovin");
                        break;
                    default:
                }
            }
        } catch (Throwable e) {
            AdLog.e(LogTag.SDK, "logAdResponse: error - ", e);
        }
    }
}
