/*
 * Classifies a Yandex ad HTML as a banner or an interstitial and stores its URL in
 * ClickUrlStorage. The type comes from an explicit adType value or, failing that, from the
 * width-to-height ratio. The URL comes from targetUrl or else image_orig. Unrecognised types store
 * nothing, and errors are caught and logged.
 */
package com.lorrafen.ads.safety;

import com.lorrafen.ads.AdLog;
import com.lorrafen.ads.AdType;
import com.lorrafen.ads.LogTag;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YandexAcceptor {

    private static final Pattern AD_TYPE_PATTERN = Pattern.compile("adType:\\s+'(\\w+)'");

    private static final Pattern DIMENS_PATTERN = Pattern.compile("\"width\":(\\d+),\"height\":(\\d+),");

    /**
     * The capture runs to the next double quote, and the value is stored exactly as found in the
     * HTML.
     */
    private static final Pattern TARGET_URL_PATTERN = Pattern.compile("targetUrl\":\"([^\"]+)");

    private static final Pattern IMAGE_ORIG_PATTERN = Pattern.compile("image_orig\":\"([^\"]+)");

    public static void logHtml(String html) {
        try {
            String type = null;
            {
                Matcher m = AD_TYPE_PATTERN.matcher(html);
                if (m.find()) {
                    type = m.group(1);
                } else {
                    m = DIMENS_PATTERN.matcher(html);
                    if (m.find()) {
                        float width = Float.parseFloat(m.group(1));
                        float height = Float.parseFloat(m.group(2));
                        // A ratio above 5 means banner. For example, 320x50 gives 6.4 and is a
                        // banner, 320x480 gives about 0.67 and is an interstitial, and exactly 5,
                        // such as 300x60, is an interstitial. A zero height yields Infinity, which
                        // counts as a banner, or NaN for 0x0, which counts as an interstitial.
                        type = width / height > 5 ? "banner" : "interstitial";
                    }
                }
            }
            if (type != null) {
                String url = null;
                {
                    Matcher m = TARGET_URL_PATTERN.matcher(html);
                    if (m.find()) {
                        url = m.group(1);
                    } else {
                        m = IMAGE_ORIG_PATTERN.matcher(html);
                        if (m.find()) {
                            url = m.group(1);
                        }
                    }
                }
                if (url == null) {
                    url = "undefined";
                    ClickUrlStorage.logUndefinedResponse(html, "yandex");
                }

                // An explicit adType other than banner or interstitial stores nothing, though a
                // missing URL has already been logged.
                switch (type) {
                    case "banner":
                        ClickUrlStorage.storeUrl(AdType.BANNER, url, "yandex");
                        break;
                    case "interstitial":
                        ClickUrlStorage.storeUrl(AdType.INTERSTITIAL, url, "yandex");
                        break;
                    default:
                }
            }
        } catch (Throwable e) {
            AdLog.e(LogTag.SDK, "logHtml: error - ", e);
        }
    }
}
