/*
 * Checks that a config already in the app's settings survives startup. The application subclass
 * writes that config before the app's own onCreate runs. The test then reads a parameter through
 * the Unity plugin and inspects what ends up stored.
 */
package com.lorrafen.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lorrafen.brain.test.easy.game.BrainGameApplication;
import com.lorrafen.config.unity.ConfigPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = ConfigStoredTest.StoredConfigApplication.class)
public class ConfigStoredTest extends ConfigHost {

    /** The app as it starts again: a config saved by an earlier start is in its settings. */
    public static class StoredConfigApplication extends BrainGameApplication {
        @Override
        public void onCreate() {
            // Written with commit, which is synchronous, and before super.onCreate, so the value
            // is already there when the app first reads its settings.
            getSharedPreferences("com.lorrafen.config.CONFIG_SETTINGS", MODE_PRIVATE).edit()
                    .putString("config", "{\"extended_params\":{\"p\":\"stored\"}}").commit();
            super.onCreate();
        }
    }

    @Test
    public void theDefaultConfigIsNotSavedOverAStoredOne() throws Exception {
        settle();
        assertEquals("stored", ConfigPlugin.ConfigGetParam("{\"param\":\"p\"}"));
        assertFalse(storedConfig().has("ads1"));
    }
}
