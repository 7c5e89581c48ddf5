/*
 * Checks three pieces in isolation, without the game screen. The first is the V1 Gson adapter plus
 * CrossPromoConfigMapperImpl turning JSON into a CrossPromoConfig. The second is
 * CacheErrorManagerImpl counting errors against its two thresholds, and the third is
 * CacheWebViewClient answering WebView requests from a campaign's cache directory. The logger, the
 * web view callback and WebResourceRequest are built with java.lang.reflect.Proxy, so a lambda
 * answers each call.
 */
package com.lorrafen.crosspromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.google.gson.GsonBuilder;
import com.lorrafen.crosspromo.analytics.CrossPromoLogger;
import com.lorrafen.crosspromo.cache.CrossPromoCacheFileProvider;
import com.lorrafen.crosspromo.cache.error.CacheErrorManagerImpl;
import com.lorrafen.crosspromo.cache.error.CacheException;
import com.lorrafen.crosspromo.cache.state.model.CampaignCacheState;
import com.lorrafen.crosspromo.config.CrossPromoConfigAdapterV1;
import com.lorrafen.crosspromo.config.CrossPromoConfigMapperImpl;
import com.lorrafen.crosspromo.config.dto.CrossPromoConfigDto;
import com.lorrafen.crosspromo.model.Campaign;
import com.lorrafen.crosspromo.model.CrossPromoConfig;
import com.lorrafen.crosspromo.model.PlacementConfig;
import com.lorrafen.crosspromo.model.WebCampaign;
import com.lorrafen.crosspromo.settings.CrossPromoSettingsImpl;
import com.lorrafen.crosspromo.ui.webclient.CacheWebViewClient;
import com.lorrafen.crosspromo.ui.webclient.WebViewCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The rules the cross-promo jobs rest on: config mapping, cache error thresholds, serving cached files. */
@RunWith(RobolectricTestRunner.class)
public class CrossPromoRulesTest {

    @Test
    public void mapperKeepsOnlyValidCampaignsOncePerIdAndNoDialogInRewarded() {
        // FIELDS and PAGE in the template are replaced with these shared keys and a valid
        // campaign_url before parsing.
        String fields = "\"app_package_name\": \"p\", \"click_url\": \"https://a.example/c\","
                + " \"impression_url\": \"https://a.example/i\"";
        // Expected survivors: only the first "ok" in main, since the duplicate id is dropped. Also
        // dropped are "early" (start 1), "no_interval", "no_count", "bad_url" and the unknown
        // "banner" type. In rewarded, the dialog is dropped and the web campaign with no start,
        // interval or count is kept. The JSON has no thresholds.
        String json = """
                {"main": {"enabled": 1, "campaigns": [
                  {"promo_type": "web", "id": "ok", "start": 2, "interval": 1, "count": 1, FIELDS, PAGE},
                  {"promo_type": "web", "id": "ok", "start": 5, "interval": 1, "count": 1, FIELDS, PAGE},
                  {"promo_type": "web", "id": "early", "start": 1, "interval": 1, "count": 1, FIELDS, PAGE},
                  {"promo_type": "web", "id": "no_interval", "start": 2, "count": 1, FIELDS, PAGE},
                  {"promo_type": "playable", "id": "no_count", "start": 2, "interval": 1, "count": 0, FIELDS, PAGE},
                  {"promo_type": "web", "id": "bad_url", "start": 2, "interval": 1, "count": 1, FIELDS,
                   "campaign_url": "not a url"},
                  {"promo_type": "banner", "id": "unknown", "start": 2, "interval": 1, "count": 1, FIELDS, PAGE}]},
                 "rewarded": {"enabled": 0, "campaigns": [
                  {"promo_type": "dialog", "id": "dialog", "start": 3, "interval": 1, "count": 1, FIELDS,
                   "title": "t", "message": "m", "close_button_text": "c", "action_button_text": "a"},
                  {"promo_type": "web", "id": "rewarded", FIELDS, PAGE}]}}
                """.replace("FIELDS", fields).replace("PAGE", "\"campaign_url\": \"https://a.example/p.html\"");
        // The adapter is registered for the DTO type, so Gson uses it for the whole document.
        CrossPromoConfigDto dto = new GsonBuilder()
                .registerTypeAdapter(CrossPromoConfigDto.class, new CrossPromoConfigAdapterV1()).create()
                .fromJson(json, CrossPromoConfigDto.class);

        CrossPromoConfig config = CrossPromoConfigMapperImpl.INSTANCE.map(dto);
        assertTrue(config.getMainConfig().isEnabled());
        assertEquals(List.of("ok"), CrossPromoSteps.ids(config.getMainConfig()));
        // Start 2 shows the first "ok" entry won over the later one with start 5.
        assertEquals(2, config.getMainConfig().getCampaigns().get(0).getStart());
        assertFalse(config.getRewardedConfig().isEnabled());
        assertEquals(List.of("rewarded"), CrossPromoSteps.ids(config.getRewardedConfig()));
        Campaign rewarded = config.getRewardedConfig().getCampaigns().get(0);
        // The missing start, interval and count map to 0. isRewarded is true although the JSON has
        // no such flag, so it comes from the placement.
        assertEquals(List.of(0, 0, 0, 1), List.of(rewarded.getStart(), rewarded.getInterval(), rewarded.getCount(),
                rewarded.isRewarded() ? 1 : 0));
        // With no thresholds in the JSON, the mapper gives 5 for analytics and 0 for skip.
        assertEquals(5, config.getCacheErrorAnalyticsThreshold());
        assertEquals(0, config.getCacheErrorSkipThreshold());
    }

    @Test
    public void cacheErrorsLogOnceAtAnalyticsThresholdAndSkipFromSkipThresholdUntilCleared() {
        List<String> logged = new ArrayList<>();
        // Records each logger method name in call order, so logged.size() counts log calls.
        CrossPromoLogger logger = (CrossPromoLogger) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {CrossPromoLogger.class}, (proxy, method, args) -> {
                    logged.add(method.getName());
                    return null;
                });
        CacheErrorManagerImpl errors = new CacheErrorManagerImpl(
                new CrossPromoSettingsImpl(RuntimeEnvironment.getApplication()), logger);
        WebCampaign campaign = new WebCampaign(2, "web", 1, 1, "p", "https://a.example/c", "https://a.example/i", false,
                "https://a.example/p.html");
        PlacementConfig none = PlacementConfig.Companion.empty();
        // Analytics threshold 2, skip threshold 3.
        errors.updateConfig(new CrossPromoConfig(none, none, 2, 3));

        List<String> seen = new ArrayList<>();
        // Trace: error 1 logs nothing; error 2 reaches the analytics threshold and logs once;
        // error 3 reaches skip; error 4 neither logs again nor lifts the skip.
        for (int i = 1; i <= 4; i++) {
            errors.onCacheError(campaign, new CacheException(-2));
            seen.add(logged.size() + (errors.isSkipped(campaign) ? " skipped" : ""));
        }
        assertEquals(List.of("0", "1", "1 skipped", "1 skipped"), seen);
        assertEquals(List.of("logCrossPromoCacheErrorThreshold"), logged);
        // Clearing the campaign's data resets its errors, so it is no longer skipped.
        errors.clearData(List.of(campaign));
        assertFalse(errors.isSkipped(campaign));

        // Thresholds of 0 turn both off.
        errors.updateConfig(CrossPromoConfig.Companion.empty());
        // Five errors against zero thresholds cause no skip and no new log, so the size stays at
        // 1.
        for (int i = 0; i < 5; i++) {
            errors.onCacheError(campaign, new CacheException(-2));
        }
        assertFalse(errors.isSkipped(campaign));
        assertEquals(1, logged.size());
    }

    @Test
    public void cacheWebClientServesStoredFileWholeOrFromRangeStartAndLeavesOthersToNetwork() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Cached files sit under modules-crosspromo/<campaign id>, and the state below names
        // campaign "web", so the client reads this directory.
        File dir = new File(app.getCacheDir(), "modules-crosspromo/web");
        // mkdirs returns false if the directory already exists, so a leftover directory fails the
        // test here.
        assertTrue(dir.mkdirs());
        Files.write(new File(dir, "stored").toPath(), "0123456789".getBytes(StandardCharsets.UTF_8));
        // The state maps the single video URL to the stored file name.
        CampaignCacheState state = new CampaignCacheState("web", Map.of("https://a.example/v.mp4", "stored"), false, 0L,
                CampaignCacheState.Orientation.PORTRAIT);
        WebViewCallback callback = (WebViewCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebViewCallback.class}, (proxy, method, args) -> null);
        CacheWebViewClient client = new CacheWebViewClient(app, callback, state, new CrossPromoCacheFileProvider());

        // A request without Range gets the whole file, with the MIME type taken from the .mp4 URL.
        WebResourceResponse whole = client.shouldInterceptRequest(null, request("https://a.example/v.mp4", null));
        assertEquals("video/mp4", whole.getMimeType());
        assertEquals("0123456789", new String(whole.getData().readAllBytes(), StandardCharsets.UTF_8));

        // Range bytes=4- on 10 bytes gives start 4 and end 9, so the answer is 206 with
        // Content-Range bytes 4-9/10 and Content-Length 6 (10 - 4).
        WebResourceResponse part = client.shouldInterceptRequest(null, request("https://a.example/v.mp4", "bytes=4-"));
        assertEquals(206, part.getStatusCode());
        assertEquals("bytes 4-9/10", part.getResponseHeaders().get("Content-Range"));
        assertEquals("6", part.getResponseHeaders().get("Content-Length"));
        assertEquals("456789", new String(part.getData().readAllBytes(), StandardCharsets.UTF_8));

        // A URL missing from the map returns null, which leaves the request to the network.
        assertNull(client.shouldInterceptRequest(null, request("https://a.example/other.mp4", null)));
    }

    /**
     * Answers getUrl, getRequestHeaders (with a Range header only when range is non-null) and
     * getMethod. Every other method returns false, which only fits methods returning boolean.
     */
    private static WebResourceRequest request(String url, String range) {
        return (WebResourceRequest) Proxy.newProxyInstance(CrossPromoRulesTest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "getUrl" -> Uri.parse(url);
                    case "getRequestHeaders" -> range == null ? Map.of() : Map.of("Range", range);
                    case "getMethod" -> "GET";
                    default -> false;
                });
    }
}
