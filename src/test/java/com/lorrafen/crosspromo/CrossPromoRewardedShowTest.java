/*
 * Plays a full rewarded show through the Unity plugin entry point. Once the collector has cached
 * play_sudoku, CrossPromoShowRewarded starts HtmlCrossPromoActivity, whose dialog fragment serves
 * the page from cache. The test finishes the page and advances the clock until the close button
 * appears. It then follows the page's click link to a fake store, closes, and checks the printed
 * log for the server hits, the analytics event and the shown, reward and closed callbacks in that
 * order.
 */
package com.lorrafen.crosspromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorrafen.crosspromo.ui.CrossPromoHtmlCampaignDialog;
import com.lorrafen.crosspromo.ui.HtmlCrossPromoActivity;
import com.lorrafen.crosspromo.unity.CrossPromoPlugin;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import host.AppTestBase;

@RunWith(RobolectricTestRunner.class)
public class CrossPromoRewardedShowTest extends AppTestBase {

    @Test
    public void rewardedCampaignServesItsCachedPageRewardsAfterTimerOpensClickLinkAndCloses() throws Exception {
        ActivityController<UnityPlayerActivity> game = CrossPromoSteps.startWithConsent();
        // The config change caches the rewarded playable campaign.
        CrossPromoSteps.playCachePage();
        CrossPromoSteps.waitFor(() -> CrossPromo.getInstance().isRewardedReadyToShow());

        assertTrue(CrossPromoPlugin.CrossPromoShowRewarded());
        // Robolectric does not launch started activities, so the screen is built from the intent
        // the game activity recorded.
        HtmlCrossPromoActivity screen = Robolectric.buildActivity(HtmlCrossPromoActivity.class,
                shadowOf(game.get()).getNextStartedActivity()).setup().get();
        settle();
        // The dialog fragment is looked up by its tag in the activity's fragment manager.
        CrossPromoHtmlCampaignDialog dialog = (CrossPromoHtmlCampaignDialog) screen.getSupportFragmentManager()
                .findFragmentByTag("TAG_DIALOG");
        WebView view = dialog.getWebView();
        WebViewClient client = shadowOf(view).getWebViewClient();
        String url = shadowOf(view).getLastLoadedUrl();
        // The page request is answered from the cache with the stub file's exact text.
        assertEquals(new String(Files.readAllBytes(Paths.get("stubs/server/data/promo/play_sudoku/index.html")),
                        StandardCharsets.UTF_8),
                new String(client.shouldInterceptRequest(view, url).getData().readAllBytes(), StandardCharsets.UTF_8));
        // The close button stays hidden until the reward timer has run.
        assertEquals(View.GONE, dialog.getButtonClose().getVisibility());

        // The reward timer counts 5 s of the finished page. RxJava's periodic ticks measure the wall clock, which
        // Robolectric's clock outruns, so tick n comes about n s after tick n-1 here: 15 s for 5 ticks.
        client.onPageFinished(view, url);
        // Advancing 16 s is one second beyond the 15 s the five ticks take here, so the last tick
        // has fired.
        advance(16000);
        assertEquals(View.VISIBLE, dialog.getButtonClose().getVisibility());

        // A link the page opens is the click: the click address answers the store link, which opens.
        CrossPromoSteps.installStore("market://details?id=com.lorrafen.sudoku.android");
        // Returning true means the client handles the navigation itself instead of letting the
        // WebView load it.
        assertTrue(client.shouldOverrideUrlLoading(view, url.replace("index.html", "click")));
        settle();
        assertEquals("market://details?id=com.lorrafen.sudoku.android",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // Closing finishes the screen and sends the closed callback.
        dialog.getButtonClose().performClick();
        settle();
        assertTrue(screen.isFinishing());
        String printed = printed();
        assertTrue(printed.contains("server: GET /promo/play_sudoku/impression"));
        assertTrue(printed.contains("server: GET /promo/play_sudoku/click"));
        // rewarded=1 marks the rewarded placement, against rewarded=0 for the main dialog show.
        assertTrue(printed.matches("(?s).*logEvent ad_crosspromo_show Bundle\\[\\{rewarded=1, id=play_sudoku.*"));
        // (?s) lets .* span lines, so the three callbacks must appear in this order anywhere in
        // the log.
        assertTrue(printed.matches("(?s).*Sdk.ECrossPromoCallbackChanged \\{\"state\":\"shown\"}"
                + ".*Sdk.ECrossPromoCallbackChanged \\{\"state\":\"reward\"}"
                + ".*Sdk.ECrossPromoCallbackChanged \\{\"state\":\"closed\"}.*"));
    }
}
