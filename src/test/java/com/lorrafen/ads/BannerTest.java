/*
 * Shows a banner at the top of the game and checks its layout, its reported height and the first
 * request. It then runs the swap timer until a hidden banner is loaded with header-bidding
 * keywords. Finally it hides the banner and checks that the timer stops requesting.
 */
package com.lorrafen.ads;

import static com.lorrafen.ads.AdScreens.count;
import static com.lorrafen.ads.AdScreens.event;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.lorrafen.ads.banner.BannerSwitcher;
import com.lorrafen.ads.unity.AdsPlugin;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppTestBase;

/** The banner through AdsPlugin: placed over the game, swapped on its timer, with bids from header bidding. */
@RunWith(RobolectricTestRunner.class)
public class BannerTest extends AppTestBase {

    @Test
    public void bannerShowsAtItsPositionSwapsAndHides() throws Exception {
        UnityPlayerActivity game = AdScreens.startGame().get();
        AdsPlugin.EnableBanner();
        AdsPlugin.ShowBanner("{\"position\":\"top\"}");
        settle();

        FrameLayout content = game.findViewById(android.R.id.content);
        // The banner is expected to be the last child added to the content frame, drawn above the
        // game.
        View banner = content.getChildAt(content.getChildCount() - 1);
        assertTrue(banner instanceof BannerSwitcher);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banner.getLayoutParams();
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, params.gravity);
        assertEquals(game.getResources().getDimensionPixelSize(R.dimen.banner_height), params.height);
        // GetBannerHeight reports the same pixel height as the layout parameters, not a
        // density-independent value.
        assertEquals(params.height, AdsPlugin.GetBannerHeight());
        assertTrue(printed().contains("MoPub: ad request adUnitId=5098da118823b98ece8b0a6f7e5bda42 format=banner"));
        assertEquals("mopub", event("ad_banner_loaded").getString("networkName"));

        // precache_time_show 15: the timer shows the loaded banner, then loads the hidden one with the bids
        // the first request asked the Amazon and BidMachine stand-ins for.
        advance(18000);
        settle();
        assertEquals("top", event("ad_banner_impression").getString("place"));
        for (int i = 0; i < 30 && !AdScreens.requestedWithBids("banner"); i++) {
            settle(); // precache_time_load: 2 s of the wall clock, which RxJava's timers measure
        }
        assertTrue(AdScreens.requestedWithBids("banner"));

        AdsPlugin.HideBanner();
        settle();
        // Hiding removes the view from the content frame, not just its visibility.
        assertNull(banner.getParent());
        int requests = count("ad_banner_request");
        // 20 s is more than one swap period, yet the request count must not grow once the banner
        // is hidden.
        advance(20000);
        assertEquals(requests, count("ad_banner_request"));
    }
}
