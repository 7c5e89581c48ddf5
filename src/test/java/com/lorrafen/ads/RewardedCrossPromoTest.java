/*
 * Loads the cross-promo rewarded campaign by hand, then fails the MoPub rewarded request by going
 * offline for a moment. With no ad cached, the reward placement still reports as cached, and
 * showing it starts the cross-promo screen.
 */
package com.lorrafen.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorrafen.ads.unity.AdsPlugin;
import com.lorrafen.crosspromo.CrossPromo;
import com.lorrafen.crosspromo.ui.HtmlCrossPromoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import host.AppTestBase;

/** With no rewarded ad cached, the cross-promo rewarded campaign stands in for it. */
@RunWith(RobolectricTestRunner.class)
public class RewardedCrossPromoTest extends AppTestBase {

    @Test
    public void crossPromoRewardedShowsWhenNoAdIsCached() throws Exception {
        AdScreens.startGame();
        // Robolectric's WebView loads nothing: play the cache collector's page load as the campaign page would.
        Object page = CrossPromo.getInstance();
        // Follows a chain of private fields from the CrossPromo instance down to the WebView that
        // collects the campaign's cache URLs. A renamed field makes getDeclaredField throw.
        for (String name : new String[] {"crossPromoManager", "cacheManager", "cacheAddProcessor",
                "campaignCacheUrlsCollector", "webView"}) {
            Field field = page.getClass().getDeclaredField(name);
            field.setAccessible(true);
            page = field.get(page);
        }
        WebViewClient client = shadowOf((WebView) page).getWebViewClient();
        String url = shadowOf((WebView) page).getLastLoadedUrl();
        // Requests the page and its stylesheet, then reports the page as finished, so the campaign
        // files count as cached.
        client.shouldInterceptRequest((WebView) page, url);
        client.shouldInterceptRequest((WebView) page, url.replace("index.html", "style.css"));
        client.onPageFinished((WebView) page, url);
        // Waits at most 20 settles for the campaign to become ready.
        for (int i = 0; i < 20 && !CrossPromo.getInstance().isRewardedReadyToShow(); i++) {
            settle();
        }

        // offline for a moment: the stand-in MoPub's rewarded request fails (its retry comes 15 s later)
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Null active network info makes the app see no connection during the rewarded request.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AdsPlugin.AdsInit("{\"unityObject\":\"Sdk\"}");
        AdsPlugin.EnableRewarded();
        settle();
        // Connectivity comes back only after the request has failed. The next retry is 15 s away,
        // so nothing gets cached meanwhile.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        assertFalse(EBAds.isAdRewardedVideoCached());
        // No ad is cached, yet the reward placement reports as cached through the cross-promo
        // campaign.
        assertTrue(EBAds.isRewardedVideoCached("reward"));
        assertTrue(printed().contains("UnitySendMessage Sdk.EARewardedStateChanged {\"state\":\"cached\"}"));

        assertTrue(EBAds.showRewardedVideo("reward"));
        HtmlCrossPromoActivity screen = Robolectric.buildActivity(HtmlCrossPromoActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        settle();
        assertEquals(HtmlCrossPromoActivity.class, screen.getClass());
        assertTrue(printed().contains("UnitySendMessage Sdk.EARewardedStateChanged {\"state\":\"shown\"}"));
    }
}
