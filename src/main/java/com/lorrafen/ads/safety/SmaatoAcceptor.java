/*
 * Extracts a banner click URL from Smaato ad responses and stores it in ClickUrlStorage. JSON
 * image ads supply their ctaurl directly. Rich-media ads pass their HTML content to analyze, which
 * tries a chain of patterns. XML responses always store the placeholder "undefined". Any exception
 * in the JSON path, including one from analyze, logs the whole ad as undefined along with the
 * error.
 */
package com.lorrafen.ads.safety;

import com.lorrafen.ads.AdLog;
import com.lorrafen.ads.AdType;
import com.lorrafen.ads.LogTag;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.w3c.dom.Element;

public class SmaatoAcceptor {

    public static void logJsonResponse(final JSONObject ad) {
        try {
            // image takes priority over richmedia when both are present. A missing nested key ends
            // the method without storing or logging anything.
            if (ad.has("image")) {
                JSONObject image = ad.getJSONObject("image");
                if (image.has("img")) {
                    JSONObject img = image.getJSONObject("img");
                    if (img.has("ctaurl")) {
                        String url = img.getString("ctaurl");
                        ClickUrlStorage.storeUrl(AdType.BANNER, url, "smaato");
                    }
                }
            } else if (ad.has("richmedia")) {
                JSONObject richmedia = ad.getJSONObject("richmedia");
                if (richmedia.has("mediadata")) {
                    JSONObject mediadata = richmedia.getJSONObject("mediadata");
                    if (mediadata.has("content")) {
                        String html = mediadata.getString("content");
                        analyze(html);
                    }
                }
            }
        } catch (Throwable e) {
            ClickUrlStorage.logUndefinedResponse(ad.toString(), "smaato");
            AdLog.e(LogTag.SDK, "logJsonResponse()", e);
        }
    }

    /**
     * analyze tries, in order: a target="_blank" http href, then a _blank market href, then the
     * first double-quoted http string, then a single-quoted one. The last two steps skip the two
     * Google ad-serving hosts. It always stores something, falling back to "undefined".
     */
    private static void analyze(String html) {
        final Matcher blankHttpLinkMatcher = Pattern.compile("target=\"_blank\"\\s+href=\"(http[^\"]+?)\"").matcher(html);
        final Matcher blankMarketLinkMatcher = Pattern.compile("target=\"_blank\"\\s+href=\"(market[^\"]+?)\"").matcher(html);
        final Matcher doubleQuotedHttpMatcher = Pattern.compile("\"(http[^\"]+?)\"").matcher(html);
        final Matcher singleQuotedHttpMatcher = Pattern.compile("'(http[^\"]+?)'").matcher(html);
        String url = null;

        if (blankHttpLinkMatcher.find()) {
            url = blankHttpLinkMatcher.group(1);
        } else if (blankMarketLinkMatcher.find()) {
            url = blankMarketLinkMatcher.group(1);
        } else {
            while (doubleQuotedHttpMatcher.find()) {
                if (!doubleQuotedHttpMatcher.group(1).startsWith("https://pagead2.googlesyndication.com") &&
                        !doubleQuotedHttpMatcher.group(1).startsWith("https://googleads.g.doubleclick.net")) {
                    url = doubleQuotedHttpMatcher.group(1);
                    break;
                }
            }
            if (url == null) {
                while (singleQuotedHttpMatcher.find()) {
                    if (!singleQuotedHttpMatcher.group(1).startsWith("https://pagead2.googlesyndication.com") &&
                            !singleQuotedHttpMatcher.group(1).startsWith("https://googleads.g.doubleclick.net")) {
                        url = singleQuotedHttpMatcher.group(1);
                        break;
                    }
                }
            }
        }

        if (url == null) {
            ClickUrlStorage.logUndefinedResponse(html, "smaato");
            url = "undefined";
        }

        ClickUrlStorage.storeUrl(AdType.BANNER, url, "smaato");
    }

    /**
     * Every XML ad stores the "undefined" placeholder as a banner, whatever its content.
     */
    public static void logXmlResponse(final Element ad) {
        // TODO: extract clickUrl
        ClickUrlStorage.storeUrl(AdType.BANNER, "undefined", "smaato");
    }
}
