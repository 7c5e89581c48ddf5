/*
 * Raises the click, impression and app-time counters by hand, then backgrounds the game several
 * times. Nothing is sent before the install is 7 days old. After that, each _7d event is sent on
 * the first background where its total has reached its threshold, and never again.
 */
package com.lorrafen.ads;

import static com.lorrafen.ads.AdScreens.count;
import static com.lorrafen.ads.AdScreens.event;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lorrafen.ads.settings.Settings;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.TimeUnit;

import host.AppTestBase;

/** The _7d events: from 7 days after the install, each is sent once, on going to background, when its total reaches the config's threshold. */
@RunWith(RobolectricTestRunner.class)
public class SevenDayEventsTest extends AppTestBase {

    @Test
    public void eachThresholdFiresOnce() throws Exception {
        ActivityController<UnityPlayerActivity> game = AdScreens.startGame();
        Settings settings = Settings.getInstance();
        settings.increment(Settings.KEY_BANNER_CLICKS);
        settings.increment(Settings.KEY_BANNER_CLICKS);
        // Two banner clicks plus one interstitial click give a total of 3.
        settings.increment(Settings.KEY_INTERSTITIAL_CLICKS); // ad_fire_avg_click_7d: 3
        for (int i = 0; i < 34; i++) {
            // 34 impressions stay one short of the 35 threshold until the increment further down.
            settings.increment(Settings.KEY_INTERSTITIAL_IMPRESSIONS); // ad_fire_avg_impression_7d: 35
        }
        // The total reported below also includes the foreground seconds the app counts itself.
        settings.incrementTotalAppTime(7430 * 1000L); // ad_fire_avg_time_7d: 7434 s
        advance(5000);

        // none before 7 days have passed since the install
        game.pause().stop();
        settle();
        assertNull(event("ad_fire_avg_click_7d"));
        // Moves the install time back 7 days, so the next background counts as past the waiting
        // period.
        settings.saveNewInstallTime(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7));
        game.restart().resume();
        settle();

        game.pause().stop();
        settle();
        assertEquals("3", event("ad_fire_avg_click_7d").getString("n"));
        assertEquals("7434", event("ad_fire_avg_time_7d").getString("n"));
        // 34 impressions are still under the threshold of 35.
        assertNull(event("ad_fire_avg_impression_7d"));
        assertNull(event("ad_fire_avg_banner_impression_7d"));

        settings.increment(Settings.KEY_INTERSTITIAL_IMPRESSIONS);
        game.restart().resume();
        settle();
        game.pause().stop();
        settle();
        assertEquals("35", event("ad_fire_avg_impression_7d").getString("n"));
        // The second background sends no repeats of events already sent.
        assertEquals(1, count("ad_fire_avg_click_7d"));
        assertEquals(1, count("ad_fire_avg_time_7d"));
    }
}
