/*
 * Checks that calling AdsInit alone builds no ads manager. Only the consent granted through
 * startGame creates it, tells Unity, and passes the consent to MoPub and to each mediated network,
 * which the app prints line by line.
 */
package com.lorrafen.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorrafen.ads.unity.AdsPlugin;
import com.mopub.common.MoPub;
import com.mopub.common.privacy.ConsentStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppTestBase;

/** EBAds.init (from BrainGameApplication) and AdsPlugin.AdsInit: the ads start after the first granted consent. */
@RunWith(RobolectricTestRunner.class)
public class AdsInitTest extends AppTestBase {

    @Test
    public void adsStartOnConsentWithItPushedToEachNetworkAndUnityHearsIt() throws Exception {
        // Runs before any consent is given, so the asserts below show it only registers the Unity
        // receiver.
        AdsPlugin.AdsInit("{\"unityObject\":\"Sdk\",\"logs\":true}");
        settle();
        assertNull(AdsManager.instance());
        assertFalse(printed().contains("EASdkInitialized"));

        AdScreens.startGame();

        assertNotNull(AdsManager.instance());
        assertTrue(printed().contains("UnitySendMessage Sdk.EASdkInitialized {}"));
        assertEquals(ConsentStatus.EXPLICIT_YES, MoPub.getPersonalInformationManager().getPersonalInfoConsentStatus());
        // Each entry is the line the app prints when it passes the granted consent to one network.
        // A missing line names itself in the failure message.
        for (String line : new String[] {"MoPub: AdMob adapter npa=0", "IronSource setConsent true",
                "Unity Ads MetaData commit {gdpr.consent=true}", "MyTargetPrivacy setUserConsent true",
                "Yandex MobileAds setUserConsent true", "AppLovinPrivacySettings setHasUserConsent true",
                "BidMachine setSubjectToGDPR true", "VASAds setPrivacyData {gdpr={consentMap={iab=B", "BidMachine setConsentConfig true B"}) {
            assertTrue(line, printed().contains(line));
        }
        // This network's consent is checked through its own preferences file rather than through a
        // printed line.
        assertTrue(getApplicationPrefs("com.mopub.mobileads.InneractiveRouter").getBoolean("gdpr_consent", false));
    }

    private static android.content.SharedPreferences getApplicationPrefs(String name) {
        return org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }
}
