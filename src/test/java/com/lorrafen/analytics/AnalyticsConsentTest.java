/*
 * Sends one consent-flagged event and sixty ordinary ones before any consent is given, then gives
 * consent and reads the printed service lines to see what went out before consent and what
 * followed it.
 */
package com.lorrafen.analytics;

import static com.lorrafen.analytics.Prints.lines;
import static com.lorrafen.analytics.Prints.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorrafen.analytics.unity.AnalyticsPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

import host.AppTestBase;

/** Before consent: GDPR-flagged events go at once, the others wait and only the last 50 of them follow consent. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsConsentTest extends AppTestBase {

    @Test
    public void gdprEventsGoBeforeConsentAndTheLast50OthersFollowIt() throws Exception {
        AnalyticsPlugin.AnalyticsSendEvent("gdpr_terms_impression", "{\"job\":\"gdpr\"}");
        // Sixty events with n from 0 to 59; only the last 50 survive, so the first ten (n 0 to 9)
        // are dropped and the released ones run from n=10 to n=59 in send order.
        for (int i = 0; i < 60; i++) {
            AnalyticsPlugin.AnalyticsSendEvent("ad_crosspromo_show", "{\"n\":\"" + i + "\"}");
        }
        settle();
        assertEquals(1, lines("FirebaseAnalytics logEvent gdpr_terms_impression ", "job=gdpr").size());
        // An empty prefix matches every printed line, so this checks that no service saw the held
        // events at all.
        assertTrue(lines("", "ad_crosspromo_show").isEmpty());

        Prints.holdConsent();

        List<String> shown = lines("FirebaseAnalytics logEvent ad_crosspromo_show ").stream()
                .map(l -> params(l).get("n")).collect(Collectors.toList());
        assertEquals(50, shown.size());
        assertEquals("10", shown.get(0));
        assertEquals("59", shown.get(49));
        // Every released event also goes to Crashlytics, one log line each.
        assertEquals(50, lines("Crashlytics log ad_crosspromo_show: ").size());
    }
}
