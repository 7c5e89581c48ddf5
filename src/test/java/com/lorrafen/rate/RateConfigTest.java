/*
 * Checks where the rate block is read from by saving three configs in turn and calling
 * RateDialogShow after each. A true result is then confirmed by the RateActivity the SDK asked to
 * start.
 */
package com.lorrafen.rate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorrafen.rate.unity.RateDialogPlugin;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import host.AppTestBase;

/** Where the rate block is read from: none is disabled, a top-level block wins, ads1.rate serves alone. */
@RunWith(RobolectricTestRunner.class)
public class RateConfigTest extends AppTestBase {

    @Test
    public void configWithoutRateIsDisabledAndAds1RateAloneEnablesIt() throws Exception {
        // A resumed game activity is needed for the rate dialog to be asked for at all.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        String ads1Rate = "\"ads1\":{\"rate\":{\"enabled\":1,\"start\":1,\"interval\":5,\"limit\":3}}";

        // There is no rate block at the top level or under ads1, so rating stays disabled.
        RateScreens.saveConfig("{\"ads1\":{\"banner\":1}}");
        assertFalse(RateDialogPlugin.RateDialogShow());
        // The top-level block with enabled 0 is used even though ads1.rate enables rating.
        RateScreens.saveConfig("{\"rate\":{\"enabled\":0}," + ads1Rate + "}");
        assertFalse(RateDialogPlugin.RateDialogShow());
        RateScreens.saveConfig("{" + ads1Rate + "}");
        // Disabled calls were not counted, so this is count 1, the start.
        assertTrue(RateDialogPlugin.RateDialogShow());
        // The true result also queued the start of RateActivity.
        assertTrue(RateScreens.startRateActivity() != null);
    }
}
