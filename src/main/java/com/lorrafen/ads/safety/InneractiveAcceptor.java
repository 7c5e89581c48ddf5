/*
 * Reads the AdType value and the advertiser domain from an Inneractive response. It stores the
 * domain in ClickUrlStorage as a banner for value 4 or as an interstitial for value 8. Other
 * values store nothing, and errors are caught and logged.
 */
package com.lorrafen.ads.safety;

import com.lorrafen.ads.AdLog;
import com.lorrafen.ads.AdType;
import com.lorrafen.ads.LogTag;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InneractiveAcceptor {

    private static final Pattern AD_TYPE_PATTERN = Pattern.compile("<tns:AdType Value=\"(\\w+)\"/>");

    /**
     * The pattern needs at least one dot, so adomain=example.com captures example.com, while a
     * bare adomain=example does not match.
     */
    private static final Pattern A_DOMAIN = Pattern.compile("adomain=(\\w+(\\.\\w+)+)");

    public static void logAdResponse(String html) {
        try {
            String adType = null;
            {
                final Matcher m = AD_TYPE_PATTERN.matcher(html);
                if (m.find()) {
                    adType = m.group(1);
                }
            }
            if (adType != null) {
                String url = null;
                {
                    final Matcher m = A_DOMAIN.matcher(html);
                    if (m.find()) {
                        url = m.group(1);
                    }
                }
                // The undefined response is logged before the type is checked, so it is logged
                // even when an unrecognised type means nothing is stored.
                if (url == null) {
                    url = "undefined";
                    ClickUrlStorage.logUndefinedResponse(html, "inneractive");
                }
                switch (adType) {
                    case "4":
                        ClickUrlStorage.storeUrl(AdType.BANNER, url, "inneractive");
                        break;
                    case "8":
                        ClickUrlStorage.storeUrl(AdType.INTERSTITIAL, url, "inneractive");
                        break;
                    default:
                }
            }
        } catch (Throwable e) {
            AdLog.e(LogTag.SDK, "logAdResponse: error - ", e);
        }
    }
}
