/*
 * Starts the game, moves to a second session and checks that this session start makes exactly one
 * request for the server's events. Each event from that answer must reach Firebase,
 * AppEventsLogger and Adjust with its params. The check reads both the requests recorded by the
 * server replacement and the lines printed by each service.
 */
package com.lorrafen.analytics;

import static com.lorrafen.analytics.Prints.lines;
import static org.junit.Assert.assertEquals;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.stream.Collectors;

import host.AppTestBase;
import okhttp3.mockwebserver.RecordedRequest;

/** With analytics.server_side_events.enabled 1 held, each session start GETs the events and each reaches its service. */
@RunWith(RobolectricTestRunner.class)
public class ServerEventsTest extends AppTestBase {

    /**
     * Only the requests whose path is exactly /events?revision=1.
     */
    static List<RecordedRequest> eventRequests() {
        return server.requests.stream().filter(r -> r.getPath().equals("/events?revision=1")).collect(Collectors.toList());
    }

    @Test
    public void sessionStartFetchesServerEventsAndEachReachesItsService() throws Exception {
        ActivityController<UnityPlayerActivity> game = Prints.startGame();
        // Requests made by the first session are counted first, so the check below sees only the
        // one made by the next session.
        int fetches = eventRequests().size();
        Prints.nextSession(game);
        // The Adjust line is awaited because the assertions below need all the services to have
        // been called.
        Prints.waitFor("Adjust trackEvent h3k9p1 ");

        assertEquals(fetches + 1, eventRequests().size());
        // The request carries the device's advertising id in a header.
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(RuntimeEnvironment.getApplication()).getId(),
                eventRequests().get(fetches).getHeader("X-Easy-advertising-id"));
        assertEquals(1, lines("FirebaseAnalytics logEvent server_welcome ", "source=server").size());
        assertEquals(1, lines("AppEventsLogger logEvent server_welcome ", "source=server").size());
        assertEquals(1, lines("Adjust trackEvent h3k9p1 {source=server").size());
    }
}
