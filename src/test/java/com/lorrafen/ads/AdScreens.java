/*
 * Shared helpers for the ad tests. startGame drives the app through consent until the ads are
 * built, and must run first because it fills the events list that event and count read. openAd and
 * closeAd replay the lifecycle the system would run when an ad screen covers the game and then
 * leaves. The remaining helpers search the app's printed text.
 */
package com.lorrafen.ads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.lorrafen.analytics.event.Event;
import com.lorrafen.consent.unity.ConsentPlugin;
import com.mopub.mobileads.MoPubActivity;
import com.unity3d.player.UnityPlayerActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import host.AppTestBase;

/** Test helpers: the game with the ads started, the ad screens the stand-in MoPub opens, the events sent. */
final class AdScreens {

    /**
     * Set only by startGame. Before that, event and count would iterate a null list.
     */
    static List<Event> events;

    private AdScreens() {
    }

    /**
     * Starts the game once the config's 10 s request throttle has passed (so the server's ads1 block arrives) and
     * accepts both consent pages through the Unity-drawn flow, which makes EBAds.init build the ads.
     */
    static ActivityController<UnityPlayerActivity> startGame() throws InterruptedException {
        events = AppTestBase.analyticsEvents();
        AppTestBase.advance(10000);
        ActivityController<UnityPlayerActivity> game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        AppTestBase.settle();
        // custom_consent_ui true hands the consent pages to Unity, which the app announces with an
        // EShowConsentPage message.
        ConsentPlugin.ConsentInit("{\"unityObject\":\"Sdk\",\"custom_consent_ui\":true}");
        ConsentPlugin.acquireConsent();
        // The consent flow needs a real server answer, so the pages are only sent after that
        // message is printed.
        waitFor("EShowConsentPage");
        ConsentPlugin.onConsentPageEvent("{\"consent_page_id\":\"CONSENT_PAGE_EASY\",\"consent_action\":100}");
        AppTestBase.settle();
        ConsentPlugin.onConsentPageEvent("{\"consent_page_id\":\"CONSENT_PAGE_ADS\",\"consent_action\":100}");
        AppTestBase.settle();
        // Blocks until ads initialisation finishes, so callers can use EBAds at once.
        EBAds.getInitCompletable().blockingAwait();
        AppTestBase.settle();
        return game;
    }

    /** Lets the app run until it has printed text (at most 10 s: the server requests are real). */
    static void waitFor(String text) throws InterruptedException {
        long start = System.currentTimeMillis();
        // The bound is wall-clock time, not the test clock. On timeout the loop just returns, so
        // callers assert the text themselves.
        while (!AppTestBase.printed().contains(text) && System.currentTimeMillis() - start < 10000) {
            AppTestBase.settle();
        }
    }

    /** Opens the ad screen the stand-in MoPub asked for over the game, as the system would. */
    static ActivityController<MoPubActivity> openAd(ActivityController<UnityPlayerActivity> game) throws InterruptedException {
        // getNextStartedActivity hands each started intent out only once, so each show needs
        // exactly one openAd.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MoPubActivity.class.getName(), intent.getComponent().getClassName());
        // The game is paused before the ad screen is set up and stopped only afterwards, matching
        // the order in which the system covers one activity with another.
        game.pause();
        ActivityController<MoPubActivity> ad = Robolectric.buildActivity(MoPubActivity.class, intent).setup();
        game.stop();
        AppTestBase.settle();
        return ad;
    }

    static void clickAd(ActivityController<MoPubActivity> ad) throws InterruptedException {
        // Clicks the first child of the first view under the content frame. This depends on the
        // layout the ad screen builds.
        ViewGroup root = (ViewGroup) ((ViewGroup) ad.get().findViewById(android.R.id.content)).getChildAt(0);
        root.getChildAt(0).performClick();
        AppTestBase.settle();
    }

    /** Closes the ad screen: the game comes back, then the ad screen is destroyed. */
    static void closeAd(ActivityController<MoPubActivity> ad, ActivityController<UnityPlayerActivity> game)
            throws InterruptedException {
        // finish comes first so the ad screen is leaving when the game resumes. The ad screen is
        // stopped and destroyed only after the game is back.
        ad.get().finish();
        ad.pause();
        game.restart().resume(); // restart() starts it too
        ad.stop().destroy();
        AppTestBase.settle();
    }

    /** The params of the last event of that name sent to Analytics, null if none. */
    static Bundle event(String name) {
        Bundle found = null;
        // The loop does not break on a match, so a later event of the same name replaces an
        // earlier one and the last one wins.
        for (Event event : events) {
            if (event.getName().equals(name)) {
                found = event.getData();
            }
        }
        return found;
    }

    static int count(String name) {
        int count = 0;
        for (Event event : events) {
            count += event.getName().equals(name) ? 1 : 0;
        }
        return count;
    }

    /** Whether an ad request of that format carried both the Amazon and the BidMachine stand-ins' keywords. */
    static boolean requestedWithBids(String format) {
        // All four parts must be on one printed request line. A bid keyword printed on some other
        // line does not count.
        return AppTestBase.printed().lines().anyMatch(line -> line.startsWith("MoPub: ad request")
                && line.contains("format=" + format) && line.contains("amzn_b:") && line.contains("bm_pf:"));
    }

    /** How often the app has printed text. */
    static int printedCount(String text) {
        // Pattern.quote matches the text literally, and the limit -1 keeps trailing empty pieces,
        // so a match at the very end still counts. Example: "ab" in "abxab" splits into "", "x",
        // "" — 3 pieces, so 2 matches.
        return AppTestBase.printed().split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }
}
