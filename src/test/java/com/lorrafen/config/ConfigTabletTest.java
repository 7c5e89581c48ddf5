/*
 * Runs the app with a tablet-width screen qualifier and checks two things: the default config
 * stored at the first start, and the device type sent in the config request once consent is given
 * and the game starts.
 */
package com.lorrafen.config;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp")
public class ConfigTabletTest extends ConfigHost {

    @Test
    public void aTabletSavesTheTabletDefaultConfigAndAsksAsATablet() throws Exception {
        settle();
        // the asset "braingame_tablet", saved at the first start
        assertEquals("04b1e3c7d0d3a4cf3ea01c70916790b1",
                storedConfig().getAsJsonObject("ads1").get("banner_adunit").getAsString());
        grantConsent();
        startGame();
        // The config request is only awaited after consent and game start, so it is polled for
        // instead of read at once.
        waitFor(() -> !posted("config").isEmpty());
        assertEquals("tablet", posted("config").get(0).get("devicetype"));
    }
}
