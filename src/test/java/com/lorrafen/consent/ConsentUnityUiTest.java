/*
 * Runs the flow with custom_consent_ui set, so no screen is started. The plugin prints
 * EShowConsentPage with each page's id and texts for Unity to draw, and the test answers through
 * onConsentPageEvent with a page id and an action number. The pages follow the same order as the
 * dialog flow. The last answer closes the page and saves ads consent as rejected.
 */
package com.lorrafen.consent;

import static com.lorrafen.consent.ConsentScreens.webDialogUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.lorrafen.consent.unity.ConsentPlugin;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import host.AppTestBase;

/** custom_consent_ui: Unity draws the pages (EShowConsentPage/ECloseConsentPage) and moves the flow with onConsentPageEvent. */
@RunWith(RobolectricTestRunner.class)
public class ConsentUnityUiTest extends AppTestBase {

    /**
     * Builds the event JSON by hand. Extra is pasted inside the object, so it must be empty or
     * start with a comma.
     */
    private static void event(String page, int action, String extra) throws InterruptedException {
        ConsentPlugin.onConsentPageEvent("{\"consent_page_id\":\"" + page + "\",\"consent_action\":" + action + extra + "}");
        settle();
    }

    private static String lastShown() {
        String out = printed();
        // Takes the last EShowConsentPage line up to its newline, or "" when none has been printed
        // yet.
        int at = out.lastIndexOf("Sdk.EShowConsentPage ");
        return at < 0 ? "" : out.substring(at, out.indexOf('\n', at));
    }

    @Test
    public void unityDrawnPagesFollowTheFlowToRejectedAdsConsent() throws Exception {
        UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        ConsentPlugin.ConsentInit("{\"unityObject\":\"Sdk\",\"custom_consent_ui\":true}");
        ConsentPlugin.subscribeOnConsentChanges();
        ConsentPlugin.acquireConsent();
        ConsentScreens.waitFor(() -> printed().contains("Sdk.EShowConsentPage"));
        // No activity is queued, because with custom UI the pages go to Unity instead.
        assertNull(shadowOf(game).getNextStartedActivity());
        assertTrue(lastShown(), lastShown().contains("\"consent_page_id\":\"CONSENT_PAGE_EASY\""));
        assertTrue(lastShown(), lastShown().contains("\"consent_page_positive_btn\":\"Accept\""));

        // A click url on an easy-page event opens that url in a web dialog over the game.
        event("CONSENT_PAGE_EASY", 300, ",\"consent_click_url\":\"https://consent-host.example/privacy\"");
        assertEquals("https://consent-host.example/privacy", webDialogUrl(game));
        event("CONSENT_PAGE_EASY", 100, "");
        assertTrue(lastShown(), lastShown().contains("\"consent_page_id\":\"CONSENT_PAGE_ADS\""));
        event("CONSENT_PAGE_ADS", 1, "");
        event("CONSENT_PAGE_ADS", 101, "");
        assertTrue(lastShown(), lastShown().contains("\"consent_page_id\":\"CONSENT_PAGE_ADS_OPTIONS\""));
        event("CONSENT_PAGE_ADS_OPTIONS", 100, "");
        assertTrue(lastShown(), lastShown().contains("\"consent_page_switch\":\"Opt out of personalized ads\""));
        assertTrue(lastShown(), lastShown().contains("\"consent_page_notes\":\"You can change this choice at any time in the game settings.\""));
        assertFalse(printed().contains("Sdk.ECloseConsentPage"));
        // Opting out on the preferences page ends the flow: the page is closed, Unity hears
        // consent true, and ads consent is stored as -1.
        event("CONSENT_PAGE_ADS_PREFERENCES", 200, ",\"consent_opt_out\":true");

        assertTrue(printed().contains("UnitySendMessage Sdk.ECloseConsentPage"));
        assertTrue(printed().contains("UnitySendMessage Sdk.EConsent {\"consent\":true}"));
        assertEquals(-1, (int) Consent.getInstance().getConsentAdsStatePref().get());
    }
}
