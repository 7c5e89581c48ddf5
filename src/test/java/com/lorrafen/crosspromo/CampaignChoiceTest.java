/*
 * Drives MainCampaignProvider and RewardedCampaignProvider directly, without the game screen, to
 * check which campaign each session gets. Both providers share one settings store and one
 * CacheErrorManagerImpl. The main test asks for sessions 1 to 7 in order, recording each pick and
 * marking it shown and impressed before the next session. The rewarded test asks three times
 * within one session and marks each pick shown.
 */
package com.lorrafen.crosspromo;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.lorrafen.crosspromo.analytics.CrossPromoLogger;
import com.lorrafen.crosspromo.cache.error.CacheErrorManagerImpl;
import com.lorrafen.crosspromo.cache.error.CacheException;
import com.lorrafen.crosspromo.model.Campaign;
import com.lorrafen.crosspromo.model.CrossPromoConfig;
import com.lorrafen.crosspromo.model.PlacementConfig;
import com.lorrafen.crosspromo.model.WebCampaign;
import com.lorrafen.crosspromo.provider.CampaignProvider;
import com.lorrafen.crosspromo.provider.MainCampaignProvider;
import com.lorrafen.crosspromo.provider.RewardedCampaignProvider;
import com.lorrafen.crosspromo.settings.CrossPromoSettingsImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CampaignChoiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final CrossPromoSettingsImpl settings = new CrossPromoSettingsImpl(app);
    /**
     * The logger proxy answers every method with null, so cache errors are counted but nothing is
     * logged.
     */
    private final CacheErrorManagerImpl errors = new CacheErrorManagerImpl(settings,
            (CrossPromoLogger) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {CrossPromoLogger.class}, (proxy, method, args) -> null));

    @Test
    public void mainCampaignIsDueFromItsStartSessionEveryIntervalUntilItsCountUnlessSkipped() {
        MainCampaignProvider provider = new MainCampaignProvider(app, settings, errors);
        provider.updateConfig(new PlacementConfig(true, List.of(
                campaign("a", 2, 2, 2, false), campaign("b", 3, 1, 1, false))));

        List<String> shown = new ArrayList<>();
        // Trace: session 1 is before any start; session 2 is a's start; session 3 is b's start;
        // session 4 is a's next due session (2 + 2). After that a has its 2 impressions and b its
        // 1, so sessions 5 to 7 get nothing.
        for (int session = 1; session <= 7; session++) {
            Campaign campaign = provider.getCampaignToShow(session);
            shown.add(campaign == null ? "-" : campaign.getId());
            if (campaign != null) {
                // Each pick is marked before the next session is asked, so the provider's record
                // of a campaign grows in session order.
                provider.markCampaignShow(campaign, session);
                provider.markCampaignImpression(campaign, session);
            }
        }
        // a: start 2, every 2nd session, 2 impressions; b: start 3, 1 impression.
        assertEquals(List.of("-", "a", "b", "a", "-", "-", "-"), shown);

        // A campaign that failed to cache up to the skip threshold, or whose app is installed, is skipped.
        provider.updateConfig(new PlacementConfig(true, List.of(
                campaign("failing", 2, 1, 1, false), campaign("installed", 2, 1, 1, false),
                campaign("c", 2, 1, 1, false))));
        PlacementConfig none = PlacementConfig.Companion.empty();
        // The last two arguments are the analytics and skip thresholds. A skip threshold of 1
        // makes one cache error enough to skip a campaign, and 0 turns analytics off.
        errors.updateConfig(new CrossPromoConfig(none, none, 0, 1));
        // At session 2 the first due campaign is "failing", so the error is recorded against it.
        // The cast holds because campaign() always builds a WebCampaign.
        errors.onCacheError((WebCampaign) provider.getCampaignToShow(2), new CacheException(-8));
        // campaign() names each package as the id plus ".p", so this marks "installed" as present.
        CrossPromoSteps.installApp("installed.p");
        // With "failing" skipped and "installed" present, c is the only due campaign left.
        assertEquals("c", provider.getCampaignToShow(2).getId());

        // The first PlacementConfig argument is the enabled flag; with it false, no campaign is
        // returned even though c is due.
        provider.updateConfig(new PlacementConfig(false, List.of(campaign("c", 2, 1, 1, false))));
        assertEquals(null, provider.getCampaignToShow(2));
    }

    @Test
    public void rewardedCampaignsTakeTurnsInConfigOrder() {
        CampaignProvider provider = new RewardedCampaignProvider(app, settings, errors);
        // Start, interval and count are all 0, so the session number passed does not choose
        // between them; only the turn order does.
        provider.updateConfig(new PlacementConfig(true, List.of(
                campaign("r1", 0, 0, 0, true), campaign("r2", 0, 0, 0, true))));
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            Campaign campaign = provider.getCampaignToShow(1);
            shown.add(campaign.getId());
            // Marking a campaign shown moves the turn on, and after r2 the turn wraps back to r1.
            provider.markCampaignShow(campaign, 1);
        }
        assertEquals(List.of("r1", "r2", "r1"), shown);
    }

    /**
     * Builds a WebCampaign from start, id, interval, count, a package of id plus ".p", two fixed
     * URLs, the rewarded flag and a page URL named by the id.
     */
    private static WebCampaign campaign(String id, int start, int interval, int count, boolean rewarded) {
        return new WebCampaign(start, id, interval, count, id + ".p", "https://a.example/c", "https://a.example/i",
                rewarded, "https://a.example/" + id + ".html");
    }
}
