/*
 * Checks what happens at each session start of the game after an earlier consent. The
 * UnityPlayerActivity controller is stopped, time moves on by 11000 and the game restarts. The
 * test counts the test server's GET (region check) and POST (upload) requests to /api.php/gdpr to
 * tell what ran. The ads page that appears is then checked again after a recreate and in a later
 * offline session.
 */
package com.lorrafen.consent;

import static com.lorrafen.consent.ConsentScreens.page;
import static com.lorrafen.consent.ConsentScreens.startNext;
import static com.lorrafen.consent.ConsentScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import host.AppTestBase;

/**
 * Session start after consent: an unsent upload is retried; ads consent 0 runs the check and the flow again (on a
 * recreated screen too), offline too.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsentSessionTest extends AppTestBase {

    private static long requests(String method) {
        return server.requests.stream()
                .filter(r -> r.getMethod().equals(method) && r.getPath().equals("/api.php/gdpr")).count();
    }

    @Test
    public void sessionStartRetriesUnsentUploadAndShowsAdsPageWhileAdsConsentIsMissing() throws Exception {
        Consent consent = Consent.getInstance();
        // Held from an earlier run, its upload not sent (no region known then).
        consent.getGdprStatePref().set(-1);
        consent.getConsentEasyStatePref().set(1);
        ActivityController<UnityPlayerActivity> game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // The first setup retries the unsent upload: one POST, and no region check yet.
        waitFor(() -> requests("POST") == 1);
        assertEquals(1, requests("POST"));

        // A new consent change uploads again at once, still with no GET.
        consent.setConsentState("consent_easy", 1);
        waitFor(() -> requests("POST") == 2);
        assertEquals(2, requests("POST"));
        assertEquals(0, requests("GET"));
        game.pause().stop();
        // Time moves on between stop and restart. The restart then runs the region check once and
        // starts a ConsentActivity.
        advance(11000);
        game.restart().resume();

        waitFor(() -> shadowOf(game.get()).peekNextStartedActivity() != null);
        ActivityController<ConsentActivity> screen = Robolectric.buildActivity(ConsentActivity.class,
                shadowOf(game.get()).getNextStartedActivity()).setup();
        settle();
        // Ads consent is still missing, so the flow opens on the ads page.
        assertEquals("CONSENT_PAGE_ADS", page(screen.get()));
        assertEquals(1, requests("GET"));
        assertEquals(2, requests("POST"));
        // recreated on its options page, the screen's dialog shows the page the flow starts again with
        ConsentScreens.clickLink(screen.get(), "");
        assertEquals("CONSENT_PAGE_ADS_OPTIONS", page(screen.get()));
        // The recreated screen's dialog comes back on the page the flow starts with, not on the
        // options page it was showing.
        screen.recreate();
        settle();
        assertEquals("CONSENT_PAGE_ADS", page(screen.get()));

        // left unanswered: offline, the next session shows it again, with the region known before
        screen.pause().stop().destroy();
        // With no active network, the next session reuses the region found before, so GET stays at
        // 1.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        game.pause().stop();
        advance(11000);
        game.restart().resume();
        assertEquals("CONSENT_PAGE_ADS", page(startNext(game.get(), ConsentActivity.class)));
        assertEquals(1, requests("GET"));
    }
}
