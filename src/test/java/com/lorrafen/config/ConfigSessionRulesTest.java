/*
 * Follows how config requests behave when connectivity returns. A return asks again only when the
 * session has no config yet and the last request was more than 10 s ago. Answers that are not a
 * JSON object, or that have an error status, leave the stored config unchanged. Once a request is
 * answered, the session asks no more.
 */
package com.lorrafen.config;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.MockResponse;

@RunWith(RobolectricTestRunner.class)
public class ConfigSessionRulesTest extends ConfigHost {

    @Test
    public void connectivityReturnAsksAgainAfter10sUntilTheSessionHasItsConfigAndBadAnswersKeepTheStoredOne()
            throws Exception {
        grantConsent();
        startGame();
        waitFor(() -> posted("config").size() == 1);
        JsonObject stored = storedConfig();

        // session 2: its request is still unanswered; a return within 10 s of it doesn't ask
        gate("config", held());
        nextSession();
        // The second session's request reaches the gate, where it is held.
        waitFor(() -> count(attempts, "config") == 2);
        connectivityReturn();
        // The return came less than 10 s after the unanswered request, so no new request was made.
        assertEquals(2, count(attempts, "config"));

        // after 10 s it asks again (retries come later: the app waits 5.5 s for the held answer, then 3 s)
        gate("config", new MockResponse().setBody("[]"));
        advance(10_000);
        connectivityReturn();
        waitFor(2_000, () -> count(attempts, "config") == 3);
        assertEquals(3, count(attempts, "config"));
        settle();
        // The stored config is the same one saved in the first session.
        assertEquals(stored, storedConfig());

        // A 500 status with a valid object body is also rejected.
        gate("config", new MockResponse().setResponseCode(500).setBody("{\"extended_params\":{}}"));
        advance(10_000);
        connectivityReturn();
        waitFor(2_000, () -> count(attempts, "config") == 4);
        assertEquals(4, count(attempts, "config"));
        settle();
        assertEquals(stored, storedConfig());

        // With the gate open, the answer comes from the server replacement, so posted("config")
        // grows to 2.
        gate("config", null);
        advance(10_000);
        connectivityReturn();
        waitFor(2_000, () -> posted("config").size() == 2);
        assertEquals(2, posted("config").size());
        int asked = count(attempts, "config");
        // once per session
        advance(10_000);
        connectivityReturn();
        // The session now has its config, so a return after a further 10 s asks nothing.
        assertEquals(asked, count(attempts, "config"));
    }
}
