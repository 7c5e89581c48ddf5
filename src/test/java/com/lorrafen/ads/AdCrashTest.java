/*
 * Shows a banner and checks that its creative is saved as a pending ad_crash event. It then acts
 * out a new process start by clearing the AdsManager singleton through reflection and initializing
 * again. Finally it checks that the new start reports the saved event with the device name added.
 */
package com.lorrafen.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Build;
import android.os.Bundle;

import com.lorrafen.ads.mopub.MoPubManager;
import com.lorrafen.ads.settings.Settings;
import com.lorrafen.ads.unity.AdsPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import host.AppTestBase;

/** ad_crash: the creative of the banner on screen is saved, and the next start after dying in the foreground reports it. */
@RunWith(RobolectricTestRunner.class)
public class AdCrashTest extends AppTestBase {

    @Test
    public void theNextStartReportsTheSavedBannerCreative() throws Exception {
        AdScreens.startGame();
        AdsPlugin.EnableBanner();
        AdsPlugin.ShowBanner("{\"position\":\"bottom\"}");
        settle();
        // The event is stored while the banner is on screen, before any crash happens.
        Bundle saved = Settings.getInstance().getEvent("ad_crash").get().getData();
        assertEquals("banner", saved.getString("type"));
        assertNotNull(saved.getString("networkName"));
        assertNotNull(saved.getString("creativeId"));

        // The process dies here, in the foreground; the next start builds the ads again.
        Field instance = AdsManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // The MoPubManager is taken from the old instance and handed to init, so the rebuilt
        // AdsManager uses the same one.
        Field moPub = AdsManager.class.getDeclaredField("mMoPubManager");
        moPub.setAccessible(true);
        MoPubManager moPubManager = (MoPubManager) moPub.get(AdsManager.instance());
        // A null target is used because sInstance is static; setAccessible above is what allows
        // writing the private field.
        instance.set(null, null);
        AdsManager.init(RuntimeEnvironment.getApplication(), moPubManager);
        settle();

        Bundle crash = AdScreens.event("ad_crash");
        assertEquals("banner", crash.getString("type"));
        assertEquals(saved.getString("networkName"), crash.getString("networkName"));
        assertEquals(saved.getString("creativeId"), crash.getString("creativeId"));
        assertEquals(Build.DEVICE, crash.getString("device"));
    }
}
