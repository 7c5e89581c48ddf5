/*
 * Gives consent, starts the game and follows what a session start sends: a config request whose
 * answer is saved and used, one adid request, and a firebase_config request. A second session
 * after the old-user flag is set must send config with is_old_user=1 and a second firebase_config,
 * but no second adid.
 */
package com.lorrafen.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lorrafen.config.unity.ConfigPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ConfigRefreshTest extends ConfigHost {

    @Test
    public void afterConsentEachSessionStartPostsConfigAndSavesItThenAdidOnceAndFirebaseConfig() throws Exception {
        // the remote-config stand-in's backend values
        RuntimeEnvironment.getApplication().getSharedPreferences("firebase_remote_config", Context.MODE_PRIVATE)
                .edit().putString("welcome", "hi").commit();
        grantConsent();
        startGame();
        // adid and firebase_config come after the config answer, so waiting for both means the
        // first session's requests are done.
        waitFor(() -> posted("adid").size() == 1 && posted("firebase_config").size() == 1);

        Map<String, String> config = posted("config").get(0);
        assertEquals("0", config.get("is_old_user"));
        assertEquals("phone", config.get("devicetype"));
        assertFalse(config.get("google_ad_id").isEmpty());
        // The value 50 comes from the config answer, which shows that the answer was saved.
        assertEquals("50", ConfigPlugin.ConfigGetParam("{\"param\":\"daily_bonus\"}"));
        assertTrue(events().contains("ad_config_loaded"));
        // The backend value written to the preferences above is posted as JSON.
        assertEquals("{\"welcome\":\"hi\"}", posted("firebase_config").get(0).get("firebase_config"));

        // Marks the user as old, so that the next session's config request sends is_old_user=1.
        ConfigPlugin.ConfigSetOldUser("{\"isOldUser\":true}");
        nextSession();
        waitFor(() -> posted("firebase_config").size() == 2);
        assertEquals(2, posted("config").size());
        assertEquals("1", posted("config").get(1).get("is_old_user"));
        // adid is posted only once, even across sessions.
        assertEquals(1, posted("adid").size());
    }
}
