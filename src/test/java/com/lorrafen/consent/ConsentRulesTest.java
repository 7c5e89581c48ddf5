/*
 * Covers consent rules that sit outside the screens. It checks the fallback when the region check
 * doesn't answer and the reuse of that fixed state. It also decodes a hand-built range-encoded IAB
 * consent string and checks the consent params added to an analytics event. The first test runs
 * acquireConsent twice and counts the server's GET requests to show that the second run never asks
 * again.
 */
package com.lorrafen.consent;

import static com.lorrafen.consent.ConsentScreens.startNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.core.util.Pair;

import com.lorrafen.analytics.event.Event;
import com.lorrafen.consent.iab.IABConsentManager;
import com.lorrafen.consent.iab.IABSubjectToGdpr;
import com.lorrafen.consent.unity.ConsentPlugin;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.util.Base64;
import java.util.List;

import host.AppTestBase;

@RunWith(RobolectricTestRunner.class)
public class ConsentRulesTest extends AppTestBase {

    /**
     * Counts region checks, meaning GET requests to /api.php/gdpr recorded by the test server.
     */
    private static long regionChecks() {
        return server.requests.stream().filter(r -> r.getPath().equals("/api.php/gdpr") && r.getMethod().equals("GET")).count();
    }

    /** No answer within the timeout: GDPR applies (nothing stored before); the values then stay fixed until consent. */
    @Test
    public void unansweredRegionCheckFallsBackToAppliesAndTheFixedStateIsReusedUnderTheLock() throws Exception {
        server.setCountry("127.0.0.1", "US");
        // 8000 ms is past the check's timeout, so the flow goes on without an answer.
        server.setRegionDelay(8000);
        UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        ConsentPlugin.acquireConsent();
        // The screen request shows the flow went on. Closing the screen at once leaves consent
        // ungiven, so the fixed state stays.
        startNext(game, ConsentActivity.class).finish();
        Consent consent = Consent.getInstance();
        assertEquals(1, (int) consent.getGdprStateFixedPref().get());
        assertEquals(1, (int) consent.getGdprStatePref().get());

        server.setRegionDelay(0);
        // Removes the delay and clears the current state, so a new check would answer at once and
        // only the fixed value can bring back 1.
        consent.getGdprStatePref().set(-1);
        long checks = regionChecks();
        ConsentPlugin.acquireConsent();
        settle();
        // No new GET was made: the fixed state is used instead of asking again.
        assertEquals(checks, regionChecks());
        assertEquals(1, (int) consent.getGdprStatePref().get());
        assertEquals("CONSENT_PAGE_EASY", ConsentScreens.page(startNext(game, ConsentActivity.class)));
    }

    /**
     * Left-pads the binary form of value with zeros to size bits, so value must fit. For example,
     * bits(2, 12) is "000000000010".
     */
    private static String bits(long value, int size) {
        String binary = Long.toBinaryString(value);
        return "0".repeat(size - binary.length()) + binary;
    }

    /** A range-encoded IAB string (default no consent, vendor 3 and vendors 6-8 listed) decoded into storage. */
    @Test
    public void rangeEncodedIabStringIsDecodedIntoStorage() {
        // Header fields at their IAB widths, ending with the 24 purpose bits and a highest vendor
        // id of 10 in 16 bits.
        String header = bits(1, 6) + bits(15000000000L, 36) + bits(15000000000L, 36) + bits(7, 12) + bits(1, 12)
                + bits(1, 6) + bits(4, 6) + bits(13, 6) + bits(150, 12) + "101000000000000000000000" + bits(10, 16);
        // Range encoding (1), default consent 0, and 2 entries: a single vendor 3 (0 then 16 bits)
        // and a range 6 to 8 (1 then two 16-bit ids).
        String body = header + "1" + "0" + bits(2, 12) + "0" + bits(3, 16) + "1" + bits(6, 16) + bits(8, 16);
        // Pads with zeros to whole bytes; (8 - n % 8) % 8 gives 0, not 8, when n already fits.
        body += "0".repeat((8 - body.length() % 8) % 8);
        // A leading 1 keeps the body's leading zeros through BigInteger. With 8k+1 bits,
        // toByteArray gives k+1 bytes, the first being 1, which copyOfRange then drops.
        byte[] bytes = new BigInteger("1" + body, 2).toByteArray();
        String consentString = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(java.util.Arrays.copyOfRange(bytes, 1, bytes.length));

        new IABConsentManager(RuntimeEnvironment.getApplication())
                .updateIABConsent(new Pair<>(consentString, IABSubjectToGdpr.CMPGDPREnabled));

        SharedPreferences iab = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertEquals(consentString, iab.getString("IABConsent_ConsentString", null));
        assertEquals("1", iab.getString("IABConsent_SubjectToGDPR", null));
        assertEquals("101000000000000000000000", iab.getString("IABConsent_ParsedPurposeConsents", null));
        // One character per vendor 1 to 10: vendor 3 and vendors 6 to 8 consent, and the rest take
        // the default 0, giving "0010011100".
        assertEquals("0010011100", iab.getString("IABConsent_ParsedVendorConsents", null));
    }

    @Test
    public void sendEventWithConsentParamsReachesAnalyticsWithTheConsentParams() throws Exception {
        List<Event> events = analyticsEvents();
        settle();
        // ad tracking limited, GDPR applies, personalised ads rejected
        Consent consent = Consent.getInstance();
        consent.getLimitAdTrackingPref().set(true);
        consent.getGdprStatePref().set(1);
        consent.getConsentAdsStatePref().set(-1);
        // The event's data gets lat and applies as the int 1 from the prefs, and the ads state as
        // text, where -1 reads "rejected".
        ConsentPlugin.sendEventWithConsentParams("level_up");
        settle();
        Event sent = events.stream().filter(e -> e.getName().equals("level_up")).findFirst().orElse(null);
        assertEquals(1, sent.getData().get("lat"));
        assertEquals(1, sent.getData().get("applies"));
        assertEquals("rejected", sent.getData().get("consent_ads_state"));
    }
}
