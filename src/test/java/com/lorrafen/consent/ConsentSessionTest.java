package com.lorrafen.consent;

import static com.lorrafen.consent.ConsentScreens.page;
import static com.lorrafen.consent.ConsentScreens.startNext;
import static com.lorrafen.consent.ConsentScreens.waitFor;
import static org.junit.Assert.assertEquals;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import host.AppTestBase;

/** Session start after consent: an unsent upload is retried; ads consent 0 runs the check and the flow again. */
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
        waitFor(() -> requests("POST") == 1);
        assertEquals(1, requests("POST"));

        consent.setConsentState("consent_easy", 1);
        waitFor(() -> requests("POST") == 2);
        assertEquals(2, requests("POST"));
        assertEquals(0, requests("GET"));
        game.pause().stop();
        advance(11000);
        game.restart().start().resume();

        ConsentActivity screen = startNext(game.get(), ConsentActivity.class);
        assertEquals("CONSENT_PAGE_ADS", page(screen));
        assertEquals(1, requests("GET"));
        assertEquals(2, requests("POST"));
    }
}
