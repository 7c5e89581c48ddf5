/*
 * Base for the config tests. A gate server placed in front of the shared server replacement
 * records the action of each API request. It can answer chosen actions itself, so tests can
 * produce failed, non-object or slow answers, and it passes all other requests on. posted() reads
 * only what the replacement answered, so gated answers never count as posted. It also holds the
 * game activity and the helpers that drive sessions, connectivity changes and waiting.
 */
package com.lorrafen.config;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;
import com.lorrafen.analytics.event.Event;
import com.lorrafen.consent.Consent;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.AppTestBase;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import server.ApiServer;

/**
 * For the config and A/B test jobs: a gate in front of the server replacement that answers one action itself when a
 * test says so (a failed, non-object or held answer), the game activity's sessions, connectivity returns, and what
 * the app posted and sent to Analytics.
 */
public abstract class ConfigHost extends AppTestBase {

    /**
     * Captures each multipart field's name and value; extra header lines such as Content-Type are
     * skipped. For name="action" followed by a blank line, then config and then --, it captures
     * action=config.
     */
    private static final Pattern PART = Pattern.compile("name=\"([^\"]*)\"\r\n(?:[^\r\n]+\r\n)*\r\n(.*?)\r\n--",
            Pattern.DOTALL);
    /**
     * One gate for the whole class, started once; its port becomes the API address.
     */
    private static final MockWebServer gate = new MockWebServer();
    /**
     * Answers keyed by action; an action with no entry is passed on to the server replacement.
     */
    private static final Map<String, MockResponse> gated = new ConcurrentHashMap<>();
    /** The action of every API request that reached the gate, answered there or passed on. */
    protected static final List<String> attempts = new CopyOnWriteArrayList<>();
    /**
     * Filled once from analyticsEvents() and then shared by every test in the class.
     */
    private static List<Event> sent;
    protected static ActivityController<UnityPlayerActivity> game;

    @BeforeClass
    public static void startGate() throws Exception {
        server.setCountry("127.0.0.1", "US");
        gate.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                String action = form(request).get("action");
                // Requests without an action field, such as non-form ones, are passed on without
                // being recorded.
                if (action != null) {
                    attempts.add(action);
                }
                MockResponse answer = action == null ? null : gated.get(action);
                // A gated answer never reaches the server replacement, so posted() does not see
                // that request.
                return answer != null ? answer : server.dispatch(request);
            }
        });
        gate.start();
        System.setProperty(ApiServer.PROPERTY, "http://127.0.0.1:" + gate.getPort());
    }

    @Before
    public void captureEvents() {
        // Modules live as long as the JVM, the test class: one consumer for all its tests.
        if (sent == null) {
            sent = analyticsEvents();
        }
    }

    /** The name of every event sent to Analytics. */
    protected static List<String> events() {
        return sent.stream().map(Event::getName).collect(Collectors.toList());
    }

    /** From now on the gate answers requests of action itself (null: passes them on). */
    protected static void gate(String action, MockResponse answer) {
        if (answer == null) {
            gated.remove(action);
        } else {
            gated.put(action, answer);
        }
    }

    /** An answer the app gives up on (its read timeout is 5.5 s) before it comes. */
    protected static MockResponse held() {
        return new MockResponse().setBody("{}").setHeadersDelay(8, TimeUnit.SECONDS);
    }

    /** The form fields of each request of action that the server replacement answered. */
    protected static List<Map<String, String>> posted(String action) {
        List<Map<String, String>> posted = new ArrayList<>();
        for (RecordedRequest request : server.requests) {
            Map<String, String> form = form(request);
            if (action.equals(form.get("action"))) {
                posted.add(form);
            }
        }
        return posted;
    }

    static Map<String, String> form(RecordedRequest request) {
        Map<String, String> form = new LinkedHashMap<>();
        // Reads a clone of the body, so the recorded body can still be read again later.
        Matcher part = PART.matcher(request.getBody().clone().readUtf8());
        while (part.find()) {
            form.put(part.group(1), part.group(2));
        }
        return form;
    }

    protected static int count(List<String> list, String item) {
        return Collections.frequency(list, item);
    }

    /** The stored config, as Config emits it. */
    protected static JsonObject storedConfig() {
        // Takes the first emission; if none comes within 5 s, blockingFirst throws and the test
        // fails.
        return Config.getInstance().asConfigObservable(JsonObject.class,
                        (JsonDeserializer<JsonObject>) (json, type, context) -> json.getAsJsonObject())
                .timeout(5, TimeUnit.SECONDS).blockingFirst();
    }

    /** The user accepts the terms page, all that the consent flow needs outside the EU. */
    protected static void grantConsent() throws InterruptedException {
        Consent.getInstance().setConsentState("consent_easy", 1);
        settle();
    }

    /** The game activity starts: the app comes to the foreground and a session starts. */
    protected static void startGame() throws InterruptedException {
        // The emulated clock starts at 0, and Config's 10 s throttle counts from 0.
        advance(10_000);
        // setup() creates, starts and resumes the activity, which brings the app to the
        // foreground.
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        settle();
    }

    /** To the background for longer than the 10 s session timeout and back: a new session starts. */
    protected static void nextSession() throws InterruptedException {
        game.pause().stop();
        advance(11_000);
        // restart() also starts the activity on this SDK
        game.restart().resume();
        settle();
    }

    /** The network goes and comes back, as ConnectivityManager tells its callbacks. */
    protected static void connectivityReturn() throws InterruptedException {
        ShadowConnectivityManager connectivity = shadowOf(
                RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class));
        Network network = ShadowNetwork.newInstance(1);
        // With no active network, listeners that check connectivity see it as gone before onLost
        // is called.
        connectivity.setActiveNetworkInfo(null);
        // Iterates over a copy, so a callback that registers or unregisters while it runs does not
        // disturb the loop.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(connectivity.getNetworkCallbacks())) {
            callback.onLost(network);
        }
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(connectivity.getNetworkCallbacks())) {
            // The same Network object that was lost now becomes available again.
            callback.onAvailable(network);
        }
        settle();
    }

    /** Lets the app work until condition holds, for up to millis. */
    protected static void waitFor(long millis, BooleanSupplier condition) throws InterruptedException {
        // Counts wall-clock time, not the emulated clock, and settles between checks; it returns
        // without failing when time runs out, so the caller's assertion reports the failure.
        for (long start = System.currentTimeMillis(); !condition.getAsBoolean()
                && System.currentTimeMillis() - start < millis; ) {
            settle();
        }
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(20_000, condition);
    }
}
