/*
 * Walks the full EU consent flow on a ConsentActivity started over the Unity game. It goes through
 * the easy page with its options and terms, then the ads page with its options, vendor link and
 * preferences. At the end it checks what was saved locally, uploaded to the test server, told to
 * Unity and written to the IAB keys in default shared preferences. Each click settles, so every
 * assertion sees the page the previous click led to.
 */
package com.lorrafen.consent;

import static com.lorrafen.consent.ConsentScreens.click;
import static com.lorrafen.consent.ConsentScreens.clickLink;
import static com.lorrafen.consent.ConsentScreens.page;
import static com.lorrafen.consent.ConsentScreens.startNext;
import static com.lorrafen.consent.ConsentScreens.webDialogUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.widget.SwitchCompat;

import com.google.gson.JsonObject;
import com.lorrafen.consent.unity.ConsentPlugin;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.AppTestBase;

/** acquireConsent in the EU: the dialog's easy and ads pages over the game, the choice saved, uploaded, IAB stored. */
@RunWith(RobolectricTestRunner.class)
public class ConsentEuDialogTest extends AppTestBase {

    @Test
    public void euFlowWalksEasyAndAdsPagesThenSavesUploadsAndStoresIabString() throws Exception {
        UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        ConsentPlugin.ConsentInit("{\"unityObject\":\"Sdk\"}");
        ConsentPlugin.acquireConsent();
        // No country is set on the test server here, and the flow goes on to the ads pages, so
        // GDPR applies in this run.
        settle();
        ConsentActivity screen = startNext(game, ConsentActivity.class);
        Consent consent = Consent.getInstance();

        assertEquals("CONSENT_PAGE_EASY", page(screen));
        // the dialog keeps the game's bars hidden, with no window flags of its own
        Window window = ConsentScreens.dialog(screen).requireDialog().getWindow();
        assertEquals(4871, window.getDecorView().getSystemUiVisibility());
        assertEquals(0, window.getAttributes().flags & WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        // Positive on the options page goes back to the easy page rather than accepting.
        clickLink(screen, "");
        assertEquals("CONSENT_PAGE_EASY_OPTIONS", page(screen));
        click(screen, R.id.btnPositive);
        assertEquals("CONSENT_PAGE_EASY", page(screen));
        // The terms open in a WebViewDialog inside the screen, and the next click still finds the
        // consent dialog's button by its tag.
        clickLink(screen, "https://consent-host.example/terms");
        assertEquals("https://consent-host.example/terms", webDialogUrl(screen));
        // Accepting the easy page stores 1 and moves straight on to the ads page.
        click(screen, R.id.btnPositive);
        assertEquals(1, (int) consent.getConsentEasyStatePref().get());

        assertEquals("CONSENT_PAGE_ADS", page(screen));
        clickLink(screen, "");
        assertEquals("CONSENT_PAGE_ADS_OPTIONS", page(screen));
        // The options button opens the vendor's privacy page at its targeted-ad anchor.
        click(screen, R.id.btnOptions);
        assertEquals("https://vendor.example/privacy#targeted_ad", webDialogUrl(screen));
        click(screen, R.id.btnNegative);
        assertEquals("CONSENT_PAGE_ADS", page(screen));
        clickLink(screen, "");
        // Positive on the options page leads to preferences, and positive there returns to
        // options.
        click(screen, R.id.btnPositive);
        assertEquals("CONSENT_PAGE_ADS_PREFERENCES", page(screen));
        click(screen, R.id.btnPositive);
        assertEquals("CONSENT_PAGE_ADS_OPTIONS", page(screen));
        click(screen, R.id.btnPositive);
        // No consent message has been sent at this point, and the personalised-ads switch on the
        // shown page is off.
        assertFalse(printed().contains("Sdk.EConsent {\"consent\":true}"));
        assertFalse(((SwitchCompat) ConsentScreens.dialog(screen).requireView().findViewById(R.id.switchPersAd)).isChecked());
        // Negative on this page ends the flow, with ads consent saved as 1. The upload and IAB
        // storage finish later, so the test waits for the IAB string.
        click(screen, R.id.btnNegative);
        SharedPreferences iab = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        ConsentScreens.waitFor(() -> !iab.getString("IABConsent_ConsentString", "").isEmpty());

        assertNull(page(screen));
        assertTrue(screen.isFinishing());
        assertEquals(1, (int) consent.getConsentAdsStatePref().get());
        assertTrue(printed().contains("UnitySendMessage Sdk.EConsent {\"consent\":true}"));
        // One upload was made: both states are sent as "accepted" and applies as "1".
        JsonObject upload = server.consents.values().iterator().next();
        assertEquals("accepted", upload.getAsJsonObject("consent_easy").get("state").getAsString());
        assertEquals("accepted", upload.getAsJsonObject("consent_ads").get("state").getAsString());
        assertEquals("1", upload.getAsJsonObject("consent_ads").get("applies").getAsString());
        assertEquals("3", consent.getLocalPrivacyPolicyRevPref().get());
        assertEquals("2", consent.getLocalTermsRevPref().get());
        // The IAB string is kept in the consent's own pref and copied to the standard IABConsent_
        // keys.
        assertEquals(consent.getIABConsentStringPref().get(), iab.getString("IABConsent_ConsentString", null));
        assertEquals("1", iab.getString("IABConsent_SubjectToGDPR", null));
        assertEquals("111110000000000000000000", iab.getString("IABConsent_ParsedPurposeConsents", null));
        assertEquals("111111111111111111111111", iab.getString("IABConsent_ParsedVendorConsents", null));
    }
}
