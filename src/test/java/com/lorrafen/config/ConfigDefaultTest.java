/*
 * On a first start, before any consent, the stored config must come from the app's default asset,
 * and it must reach Unity through EConfigUpdated without any config request being posted.
 */
package com.lorrafen.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorrafen.config.unity.ConfigPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigDefaultTest extends ConfigHost {

    @Test
    public void firstStartSavesThePartnersDefaultConfigAsset() throws Exception {
        settle();
        ConfigPlugin.ConfigInit("{\"unityObject\":\"Sdk\"}");
        settle();
        // The stored config is emitted to the Unity object named in ConfigInit.
        assertTrue(printed().contains("UnitySendMessage Sdk.EConfigUpdated {}"));
        // the phone's asset "braingame" (not "braingame_tablet"), saved with no remote config before consent
        assertEquals("5098da118823b98ece8b0a6f7e5bda42",
                storedConfig().getAsJsonObject("ads1").get("banner_adunit").getAsString());
        // Without consent no config request reached the server replacement.
        assertTrue(posted("config").isEmpty());
    }
}
