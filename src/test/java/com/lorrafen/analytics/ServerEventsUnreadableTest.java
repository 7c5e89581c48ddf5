/*
 * Puts a second MockWebServer in front of the server replacement and returns an HTML page for the
 * first events request only. All other requests are passed on. The test then moves through
 * sessions until that bad answer has been given, checks that it produced no events, and checks
 * that the next session fetches the events again and sends them.
 */
package com.lorrafen.analytics;

import static com.lorrafen.analytics.Prints.lines;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicInteger;

import host.AppTestBase;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import server.ApiServer;

/** An events body that can't be read gives no events, and the next session loads them again. */
@RunWith(RobolectricTestRunner.class)
public class ServerEventsUnreadableTest extends AppTestBase {

    /**
     * Counts the events requests that reached the front server; only the one seen at 0 gets the
     * HTML page.
     */
    private static final AtomicInteger unreadable = new AtomicInteger();

    /** In front of the replacement: the first events answer is a page, not JSON. */
    @BeforeClass
    public static void frontServer() throws Exception {
        MockWebServer front = new MockWebServer();
        front.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // getAndIncrement makes the check and the count one step, so exactly one request
                // gets the page even if requests overlap.
                if (request.getPath().startsWith("/events") && unreadable.getAndIncrement() == 0) {
                    return new MockResponse().setBody("<html>busy</html>");
                }
                // Every other request goes to the shared server replacement, so its recording and
                // answers stay the same.
                return server.dispatch(request);
            }
        });
        front.start();
        // Runs once before the class's tests, so the app builds its API address from the front
        // server's port.
        System.setProperty(ApiServer.PROPERTY, "http://127.0.0.1:" + front.getPort());
    }

    @Test
    public void unreadableBodyGivesNoEventsAndTheNextSessionLoadsAgain() throws Exception {
        ActivityController<UnityPlayerActivity> game = Prints.startGame();
        // Up to three session changes, stopping as soon as the first events request has been
        // answered with the page.
        for (int i = 0; i < 3 && unreadable.get() == 0; i++) {
            Prints.nextSession(game);
            Prints.waitFor("server: GET /events");
        }
        // Exactly one events request so far, the unreadable one.
        assertEquals(1, unreadable.get());
        assertTrue(lines("", "server_welcome").isEmpty());
        assertTrue(lines("Adjust trackEvent h3k9p1").isEmpty());

        // The following session asks again, and this time it gets a JSON answer, so the events are
        // sent.
        Prints.nextSession(game);
        Prints.waitFor("Adjust trackEvent h3k9p1 ");
        assertEquals(1, lines("FirebaseAnalytics logEvent server_welcome ").size());
    }
}
