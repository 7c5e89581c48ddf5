/*
 * Follows custom A/B events and a group resend across two sessions. Gates hold chosen requests
 * unanswered, so the test can tell which path sent each post.
 */
package com.lorrafen.abtest;

import static org.junit.Assert.assertEquals;

import com.lorrafen.abtest.unity.AbTestPlugin;
import com.lorrafen.config.Config;
import com.lorrafen.config.ConfigHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AbTestSessionTest extends ConfigHost {

    /**
     * Counts the ab_apply posts that carry ab_<test>=group.
     */
    private static long applied(String test, String group) {
        return posted("ab_apply").stream().filter(form -> group.equals(form.get("ab_" + test))).count();
    }

    @Test
    public void customEventsGoOncePerSessionAndADivergentGroupIsSentAgainAtTheNextSessionStart() throws Exception {
        grantConsent();
        startGame();
        // the server's config puts this device in hints "a", whose custom event is ab_hints_a
        waitFor(() -> events().contains("ab_hints_a"));
        AbTestPlugin.ApplyAbGroup("color", "blue");
        waitFor(() -> applied("color", "blue") == 1);
        settle();
        // Applying another group does not send the hints event again.
        assertEquals(1, count(events(), "ab_hints_a"));

        // the ab_apply of shape "round" gets no answer; a config then says "square"
        gate("ab_apply", held());
        AbTestPlugin.ApplyAbGroup("shape", "round");
        Config.getInstance().saveConfig(
                "{\"ab_groups\":[{\"name\":\"hints\",\"group\":\"a\"},{\"name\":\"shape\",\"group\":\"square\"}]}");
        settle();
        gate("ab_apply", null);
        // the session's config request gets no answer either, so it can't be what sends the group
        gate("config", held());
        nextSession();
        // sent at the session start, before the held requests' retries (5.5 s timeout, then 3 s)
        waitFor(2_000, () -> applied("shape", "round") == 1);
        assertEquals(1, applied("shape", "round"));
        // One hints event per session gives two after the second start.
        assertEquals(2, count(events(), "ab_hints_a"));

        // the session's config comes (asked again on a connectivity return): its events were sent already
        gate("config", null);
        advance(10_000);
        connectivityReturn();
        waitFor(() -> posted("config").size() == 2);
        settle();
        // The late config finds the session's events already sent and adds none.
        assertEquals(2, count(events(), "ab_hints_a"));
    }
}
