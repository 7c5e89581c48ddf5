/*
 * Reads the text that AppTestBase.printed() collects, line by line, and parses the params printed
 * on those lines. It also sets up the consent and session steps that the analytics tests share,
 * and each of these steps ends with settle() so that the work it triggered is done before the test
 * reads any output.
 */
package com.lorrafen.analytics;

import com.lorrafen.consent.Consent;
import com.unity3d.player.UnityPlayerActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import host.AppTestBase;

/** What the analytics stand-ins printed, and the consent and sessions the tests run under. */
final class Prints {

    private Prints() {
    }

    /** The printed lines that start with prefix and contain every part. */
    static List<String> lines(String prefix, String... parts) {
        // Splits the whole printed text on newlines each time it is called, so a call sees every
        // line printed so far; an empty prefix matches all lines.
        return Arrays.stream(AppTestBase.printed().split("\n"))
                .filter(l -> l.startsWith(prefix) && Arrays.stream(parts).allMatch(l::contains))
                .collect(Collectors.toList());
    }

    /** The params of a printed "... Bundle[{k=v, ...}]" or "... {k=v, ...}" line. */
    static Map<String, String> params(String line) {
        Map<String, String> params = new LinkedHashMap<>();
        // Takes the text between the first '{' and the last '}', so "X Bundle[{a=1, b=2}]" and "X
        // {a=1, b=2}" both give a=1 and b=2, in the printed order.
        String body = line.substring(line.indexOf('{') + 1, line.lastIndexOf('}'));
        for (String pair : body.split(", ")) {
            // Splits each pair at its first '=', so a value may itself contain '='.
            params.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        return params;
    }

    /**
     * Sets both consent states to 1, then settles so that queued events are released before the
     * caller reads output.
     */
    static void holdConsent() throws InterruptedException {
        Consent.getInstance().setConsentState("consent_easy", 1);
        Consent.getInstance().setConsentState("consent_ads", 1);
        AppTestBase.settle();
    }

    /** Waits (up to 10 s) until something printed starts with prefix. */
    static void waitFor(String prefix) throws InterruptedException {
        // Stops after 30 settles even if nothing has matched; callers then see the failure in
        // their own assertions.
        for (int i = 0; i < 30 && lines(prefix).isEmpty(); i++) {
            AppTestBase.settle();
        }
    }

    /** Starts the game and its first session, with consent held, and waits for the server's config. */
    static ActivityController<UnityPlayerActivity> startGame() throws InterruptedException {
        // Config requests are 10 s apart, counted from a zero start of the clock.
        AppTestBase.advance(10000);
        holdConsent();
        ActivityController<UnityPlayerActivity> game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // The ad_config_loaded line shows that the server's config has been received and handled.
        waitFor("FirebaseAnalytics logEvent ad_config_loaded");
        return game;
    }

    /** Ends the session (background past the session timeout) and starts a new one. */
    static void nextSession(ActivityController<UnityPlayerActivity> game) throws InterruptedException {
        game.pause().stop();
        AppTestBase.settle();
        // Moves the clock forward while the activity is stopped, so resuming it counts as a new
        // session and not as a return to the old one.
        AppTestBase.advance(11000);
        game.restart().resume();
        AppTestBase.settle();
    }
}
