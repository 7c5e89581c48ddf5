package com.lorrafen.consent;

import static com.lorrafen.consent.ConsentScreens.startNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import com.lorrafen.analytics.event.Event;
import com.lorrafen.consent.browser.ConsentBrowserActivity;
import com.lorrafen.consent.unity.ConsentPlugin;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import host.AppTestBase;

/** showPrivacyPolicy/showTerms: the privacy browser's headers, its action:// links and its error dialog. */
@RunWith(RobolectricTestRunner.class)
public class ConsentBrowserTest extends AppTestBase {

    private static boolean link(ConsentBrowserActivity browser, String url) throws InterruptedException {
        WebView web = browser.findViewById(R.id.webView);
        WebViewClient client = shadowOf(web).getWebViewClient();
        boolean handled = client.shouldOverrideUrlLoading(web, url);
        settle();
        return handled;
    }

    /** The page the browser loads once its header values are known. */
    private static String loaded(ConsentBrowserActivity browser) throws InterruptedException {
        WebView web = browser.findViewById(R.id.webView);
        ConsentScreens.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void privacyPolicyLoadsWithHeadersAndHandlesActionLinksAndTermsShowLoadError() throws Exception {
        List<Event> events = analyticsEvents();
        UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        ConsentPlugin.ConsentInit("{\"unityObject\":\"Sdk\"}");
        ConsentPlugin.showPrivacyPolicy();
        ConsentBrowserActivity browser = startNext(game, ConsentBrowserActivity.class);

        String policy = loaded(browser);
        assertTrue(policy, policy.endsWith("privacy-portal.example/setup-panel"));
        Map<String, String> headers = shadowOf((WebView) browser.findViewById(R.id.webView)).getLastAdditionalHttpHeaders();
        assertEquals("android", headers.get("X-Easy-Platform"));
        assertEquals("0", headers.get("X-Easy-LAT"));
        assertEquals("0", headers.get("X-Easy-Personalize-Ad"));
        assertFalse(headers.get("X-Easy-Auth-Advertising-Id").isEmpty());
        assertFalse(headers.get("X-Easy-Auth-Installation-Id").isEmpty());

        assertTrue(link(browser, "action://update-ads-settings?status=on"));
        assertEquals(1, (int) Consent.getInstance().getConsentAdsStatePref().get());
        assertTrue(link(browser, "action://update-ads-settings?status=off"));
        assertEquals(-1, (int) Consent.getInstance().getConsentAdsStatePref().get());
        assertTrue(link(browser, "action://event?name=gdpr_settings_open&screen=1"));
        Event opened = null;
        for (Event event : events) {
            opened = event.getName().equals("gdpr_settings_open") ? event : opened;
        }
        assertEquals("1", opened.getData().getString("screen"));
        assertEquals("rejected", opened.getData().getString("consent_ads_state"));

        String page = policy.replace("setup-panel", "faq");
        assertTrue(link(browser, "action://goto?url=" + page));
        ConsentBrowserActivity faq = startNext(browser, ConsentBrowserActivity.class);
        assertEquals(page, loaded(faq));
        assertFalse(printed().contains("Sdk.EContactSupport"));
        assertTrue(link(faq, "action://support"));
        assertTrue(faq.isFinishing());
        assertTrue(printed().contains("UnitySendMessage Sdk.EContactSupport"));

        ConsentPlugin.showTerms();
        ConsentBrowserActivity terms = startNext(game, ConsentBrowserActivity.class);
        assertEquals("https://privacy-portal.example/terms", loaded(terms));
        WebView termsWeb = terms.findViewById(R.id.webView);
        shadowOf(termsWeb).getWebViewClient().onReceivedError(termsWeb, -2, "host lookup", "https://privacy-portal.example/terms");
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(terms.isFinishing());
    }
}
