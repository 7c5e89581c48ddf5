package com.lorrafen.ads;

import static com.lorrafen.ads.AdScreens.count;
import static com.lorrafen.ads.AdScreens.event;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.net.Uri;
import android.provider.MediaStore;

import com.lorrafen.abtest.unity.AbTestPlugin;
import com.lorrafen.ads.unity.AdsPlugin;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import host.AppTestBase;

/** Ad analytics: session events, screen time, spent time, screenshots, the waterfall A/B group. */
@RunWith(RobolectricTestRunner.class)
public class AdAnalyticsTest extends AppTestBase {

    @Test
    public void sessionScreenSpentTimeScreenshotAndWaterfallEvents() throws Exception {
        ActivityController<UnityPlayerActivity> game = AdScreens.startGame();
        assertEquals("launch", event("ad_start_session").getString("type"));
        assertNotNull(event("ad_app_opened"));

        AdsPlugin.SetAppScreen("{\"screen\":\"menu\"}");
        advance(3000);
        AdsPlugin.SetAppScreen("{\"screen\":\"level\"}");
        settle();
        assertEquals("menu", event("ad_screen_time").getString("screen"));
        assertEquals("3", event("ad_screen_time").getString("time_1s"));

        // SpentTimeTracker adds each foreground second to the total; every full half hour is an event
        RuntimeEnvironment.getApplication().getSharedPreferences("com.lorrafen.ads.ANALYTICS_SETTINGS", 0).edit()
                .putLong("spent_time", 1798).commit();
        for (int i = 0; i < 20 && count("ad_spent30mins") == 0; i++) {
            settle(); // the main looper hands each new total to the tracker as it is written
        }
        settle();
        assertEquals(1, count("ad_spent30mins"));

        RuntimeEnvironment.getApplication().getContentResolver()
                .notifyChange(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7"), null);
        settle();
        assertEquals(1, count("ad_screenshot_taken"));

        AbTestPlugin.ApplyAbGroup("ab_waterfall", "b");
        advance(2000);
        game.pause().stop();
        settle();
        assertEquals("BACKGROUND", event("ad_app_closed").getString("reason"));
        assertEquals("level", event("ad_app_closed").getString("screen"));
        assertEquals("5", event("ad_app_inBackground").getString("time_1s"));
        assertEquals("level", event("ad_screen_time").getString("screen"));

        advance(11000); // past the session timeout: coming back starts session 2, which reports the new group
        game.restart().resume();
        settle();
        assertEquals("altTab", event("ad_start_session").getString("type"));
        assertEquals("b", event("ab_waterfall").getString("type"));
    }
}
