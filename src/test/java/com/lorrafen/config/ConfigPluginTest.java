/*
 * Checks ConfigPlugin's two faces to Unity. ConfigInit sends EConfigUpdated once for the stored
 * config and once more for every save after that. ConfigGetParam returns an extended param as a
 * string, and an empty string when the param is missing.
 */
package com.lorrafen.config;

import static org.junit.Assert.assertEquals;

import com.lorrafen.config.unity.ConfigPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigPluginTest extends ConfigHost {

    private static int updates() {
        // The -1 limit keeps trailing empty parts, so the number of parts minus one is the number
        // of messages: two messages give three parts, so 2.
        return printed().split("UnitySendMessage Sdk\\.EConfigUpdated", -1).length - 1;
    }

    @Test
    public void configInitSendsEConfigUpdatedOnEveryConfigEmission() throws Exception {
        ConfigPlugin.ConfigInit("{\"unityObject\":\"Sdk\",\"logs\":true}");
        settle();
        // One message right after init, for the config already stored.
        int stored = updates();
        Config.getInstance().saveConfig("{\"extended_params\":{\"p\":\"1\"}}");
        settle();
        Config.getInstance().saveConfig("{\"extended_params\":{\"p\":\"2\"}}");
        settle();
        assertEquals(1, stored);
        // The first message plus one for each of the two saves makes 3.
        assertEquals(3, updates());
    }

    @Test
    public void configGetParamAnswersTheExtendedParamAsAStringOrEmpty() throws Exception {
        Config.getInstance().saveConfig("{\"extended_params\":{\"daily_bonus\":\"50\",\"levels\":20}}");
        settle();
        assertEquals("50", ConfigPlugin.ConfigGetParam("{\"param\":\"daily_bonus\"}"));
        // A number in the config is returned as its text, "20".
        assertEquals("20", ConfigPlugin.ConfigGetParam("{\"param\":\"levels\"}"));
        // A param missing from extended_params gives "", not null.
        assertEquals("", ConfigPlugin.ConfigGetParam("{\"param\":\"p\"}"));
    }
}
