/*
 * Drives the privacy browser that ConsentPlugin asks for from the Unity activity. Each
 * showPrivacyPolicy or showTerms call queues a ConsentBrowserActivity, which startNext then
 * builds. The helpers feed URLs straight into the WebView's client and read what the Robolectric
 * shadow recorded, such as the last URL and its extra headers. One long test runs in order and
 * shares state. The ads consent set by action links shows up in a later analytics event, and the
 * first error dialog is kept so the last one can be told apart from it.
 */
package com.lorrafen.consent;

import static com.lorrafen.consent.ConsentScreens.startNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.lorrafen.analytics.event.Event;
import com.lorrafen.consent.browser.ConsentBrowserActivity;
import com.lorrafen.consent.unity.ConsentPlugin;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import host.AppTestBase;

/** showPrivacyPolicy/showTerms: the privacy browser's headers, its action:// links and its error dialog. */
@RunWith(RobolectricTestRunner.class)
public class ConsentBrowserTest extends AppTestBase {

    /**
     * Calls the client's URL override as the WebView would for a tapped link, then settles so the
     * handling runs. It returns whether the client took the URL instead of letting the page load
     * it.
     */
    private static boolean link(ConsentBrowserActivity browser, String url) throws InterruptedException {
        WebView web = browser.findViewById(R.id.webView);
        WebViewClient client = shadowOf(web).getWebViewClient();
        boolean handled = client.shouldOverrideUrlLoading(web, url);
        settle();
        return handled;
    }

    /** A WebView request for one of the page's resources, not the page itself. */
    private static WebResourceRequest subresourceRequest() {
        // A dynamic proxy stands in for the request: isForMainFrame answers false and every other
        // method answers null, so the client sees a failure of a subresource.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("isForMainFrame") ? false : null);
    }

    /** The page the browser loads once its header values are known. */
    private static String loaded(ConsentBrowserActivity browser) throws InterruptedException {
        WebView web = browser.findViewById(R.id.webView);
        // The load starts only once the header values are known, so this polls until the shadow
        // records a URL.
        ConsentScreens.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void privacyPolicyLoadsWithHeadersAndHandlesActionLinksAndTermsShowLoadError() throws Exception {
        // The list is read only after the action links fire, so it has to collect events as they
        // are logged.
        List<Event> events = analyticsEvents();
        UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Names Sdk as the Unity object, which is why later messages are printed as
        // Sdk.EContactSupport.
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

        // Each status link is handled inside the browser (true) and writes the ads consent state:
        // on gives 1, off gives -1.
        assertTrue(link(browser, "action://update-ads-settings?status=on"));
        assertEquals(1, (int) Consent.getInstance().getConsentAdsStatePref().get());
        assertTrue(link(browser, "action://update-ads-settings?status=off"));
        assertEquals(-1, (int) Consent.getInstance().getConsentAdsStatePref().get());
        assertTrue(link(browser, "action://event?name=gdpr_settings_open&screen=1"));
        // Keeps the last gdpr_settings_open event, so the one sent by the link just clicked wins
        // over any earlier one.
        Event opened = null;
        for (Event event : events) {
            opened = event.getName().equals("gdpr_settings_open") ? event : opened;
        }
        assertEquals("1", opened.getData().getString("screen"));
        // The event carries the ads consent state as text: the -1 left by status=off reads
        // "rejected".
        assertEquals("rejected", opened.getData().getString("consent_ads_state"));

        // Same host, another path. A goto link opens it in a new browser screen rather than in
        // this one.
        String page = policy.replace("setup-panel", "faq");
        assertTrue(link(browser, "action://goto?url=" + page));
        ConsentBrowserActivity faq = startNext(browser, ConsentBrowserActivity.class);
        assertEquals(page, loaded(faq));
        // Checked before the support link, so the later contains shows it was that link that sent
        // the message.
        assertFalse(printed().contains("Sdk.EContactSupport"));
        // The support link both closes the browser and sends EContactSupport to the Unity object.
        assertTrue(link(faq, "action://support"));
        assertTrue(faq.isFinishing());
        assertTrue(printed().contains("UnitySendMessage Sdk.EContactSupport"));

        // Terms open from the game again, on their own fixed URL rather than the setup panel.
        ConsentPlugin.showTerms();
        ConsentBrowserActivity terms = startNext(game, ConsentBrowserActivity.class);
        assertEquals("https://privacy-portal.example/terms", loaded(terms));
        WebView termsWeb = terms.findViewById(R.id.webView);
        // an image of the page failing keeps the page
        shadowOf(termsWeb).getWebViewClient().onReceivedHttpError(termsWeb, subresourceRequest(),
                new WebResourceResponse("image/png", null, 404, "Not Found", null, null));
        assertEquals(View.VISIBLE, termsWeb.getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
        // A load error reported for the page's own URL opens the error dialog, and its positive
        // button closes the browser.
        shadowOf(termsWeb).getWebViewClient().onReceivedError(termsWeb, -2, "host lookup", "https://privacy-portal.example/terms");
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(terms.isFinishing());

        // without Play services the ad id lookup gives up after its retries, and the error dialog says so
        TestScheduler clock = new TestScheduler();
        // Every computation scheduler becomes the test clock, so the retry waits pass only when
        // advanceTimeBy moves it.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        // This flag in AdvertisingIdClient's preferences makes the ad id lookup fail as if Play
        // services were absent.
        RuntimeEnvironment.getApplication().getSharedPreferences(AdvertisingIdClient.PREFS, 0).edit()
                .putBoolean("services_missing", true).commit();
        ConsentPlugin.showPrivacyPolicy();
        ConsentBrowserActivity missing = startNext(game, ConsentBrowserActivity.class);
        // Stops as soon as a dialog other than the terms error shows, after at most 10 rounds.
        // Each 300 s step is at least as long as the longest retry wait, so every round lets at
        // least one retry run.
        for (int i = 0; i < 10 && ShadowDialog.getLatestDialog() == error; i++) {
            settle();
            clock.advanceTimeBy(300, TimeUnit.SECONDS); // the retries wait 5, 15, 30 and 300 s
        }
        settle();
        // Put back only after the final settle, so the other tests get the normal scheduler.
        RxJavaPlugins.setComputationSchedulerHandler(null);
        // Without an ad id no page is loaded; the dialog now showing is a new one for the lookup
        // failure.
        assertNull(shadowOf((WebView) missing.findViewById(R.id.webView)).getLastLoadedUrl());
        assertNotSame(error, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
