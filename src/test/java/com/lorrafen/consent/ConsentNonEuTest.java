/*
 * Runs consent outside the EU. Subscribing sends Unity the current state at once, and
 * acquireConsent shows only the easy page. One accept then finishes the screen, tells Unity, and
 * uploads with ads consent left unknown.
 */
package com.lorrafen.consent;

import static com.lorrafen.consent.ConsentScreens.click;
import static com.lorrafen.consent.ConsentScreens.page;
import static com.lorrafen.consent.ConsentScreens.startNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.lorrafen.consent.unity.ConsentPlugin;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import host.AppTestBase;

/** ConsentInit, subscribeOnConsentChanges, hasConsent, and acquireConsent where the region check says "0". */
@RunWith(RobolectricTestRunner.class)
public class ConsentNonEuTest extends AppTestBase {

    @Test
    public void outsideEuOnlyTheEasyPageIsNeededAndUnityHearsEachChange() throws Exception {
        // The test server answers for this address as US, so the region check says GDPR does not
        // apply.
        server.setCountry("127.0.0.1", "US");
        UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        ConsentPlugin.ConsentInit("{\"unityObject\":\"Sdk\",\"logs\":true}");
        ConsentPlugin.subscribeOnConsentChanges();
        assertFalse(ConsentPlugin.hasConsent());
        // Subscribing sends the current state immediately, which is false before anything is
        // accepted.
        assertTrue(printed().contains("UnitySendMessage Sdk.EConsent {\"consent\":false}"));

        ConsentPlugin.acquireConsent();
        settle();
        ConsentActivity screen = startNext(game, ConsentActivity.class);
        assertEquals("CONSENT_PAGE_EASY", page(screen));
        click(screen, R.id.btnPositive);
        // The upload is a real request, so the test polls until the server has it.
        ConsentScreens.waitFor(() -> !server.consents.isEmpty());

        assertNull(page(screen));
        assertTrue(screen.isFinishing());
        assertTrue(printed().contains("UnitySendMessage Sdk.EConsent {\"consent\":true}"));
        assertTrue(ConsentPlugin.hasConsent());
        // GDPR not applying is stored as -1, and the upload then sends ads consent as unknown with
        // applies "0".
        assertEquals(-1, (int) Consent.getInstance().getGdprStatePref().get());
        JsonObject upload = server.consents.values().iterator().next();
        assertEquals("accepted", upload.getAsJsonObject("consent_easy").get("state").getAsString());
        assertEquals("unknown", upload.getAsJsonObject("consent_ads").get("state").getAsString());
        assertEquals("0", upload.getAsJsonObject("consent_ads").get("applies").getAsString());
    }
}
