/*
 * Checks the counting rules by calling RateDialogShow eight times under start 2, interval 3 and
 * limit 2. It then reads the counters the calls left in shared preferences.
 */
package com.lorrafen.rate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorrafen.rate.unity.RateDialogPlugin;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.AppTestBase;

/** The show rules: the first show at start, then every interval counts, until limit shows disable it for good. */
@RunWith(RobolectricTestRunner.class)
public class RateRulesTest extends AppTestBase {

    @Test
    public void startIntervalAndLimitDecideEachShowAndAreSaved() throws Exception {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        RateScreens.saveConfig("{\"rate\":{\"enabled\":1,\"start\":2,\"interval\":3,\"limit\":2}}");

        // With start 2 and interval 3, counts 2 and 5 show. Count 5 is the second show and reaches
        // the limit of 2, so calls 6 to 8 show nothing and are not counted.
        boolean[] expected = {false, true, false, false, true, false, false, false};
        for (int count = 1; count <= expected.length; count++) {
            assertEquals("show " + count, expected[count - 1], RateDialogPlugin.RateDialogShow());
            // startRateActivity drains the started-activity queue, so each round sees only the
            // intent this call produced.
            assertEquals(expected[count - 1], RateScreens.startRateActivity() != null);
        }
        SharedPreferences saved = RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.lorrafen.ads.SETTINGS", Context.MODE_PRIVATE);
        // Once disabled, calls are no longer counted.
        assertEquals(5, saved.getInt("rate_count", 0));
        assertEquals(2, saved.getInt("rate_view_count", 0));
        // Reaching the limit stores the disable, which makes it last beyond this run.
        assertTrue(saved.getBoolean("rate_is_disabled", false));
        // No OK was tapped, so the app is not marked rated.
        assertFalse(saved.getBoolean("is_rated", false));
    }
}
