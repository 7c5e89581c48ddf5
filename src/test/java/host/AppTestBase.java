/*
 * Starts one ApiServer per test class and tees System.out into an in-memory buffer that printed
 * reads. After acting on the app, tests call settle to run what background threads posted without
 * moving the clock, or advance when delayed posts must come due. analyticsEvents collects whatever
 * Analytics delivers from then on.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lorrafen.analytics.Analytics;
import com.lorrafen.analytics.AnalyticsEventConsumer;
import com.lorrafen.analytics.event.Event;

import org.junit.BeforeClass;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import server.ApiServer;

/**
 * Starts the server replacement before the app (Robolectric creates it from the manifest before each test) and
 * keeps a copy of what the app and the stand-ins print, so tests can read what Unity was sent.
 */
public abstract class AppTestBase {

    /**
     * Replaced each time a test class runs startServer.
     */
    public static ApiServer server;
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ApiServer().start();
        PrintStream console = System.out;
        // Each byte goes to the previous console first, then to the buffer; autoflush keeps
        // println output from waiting inside the PrintStream.
        System.setOut(new PrintStream(new java.io.OutputStream() {
            @Override
            public void write(int b) {
                console.write(b);
                // Locked because background threads print while printed() may be reading.
                synchronized (printed) {
                    printed.write(b);
                }
            }
        }, true));
    }

    /** Everything printed since the server started, e.g. "UnitySendMessage Sdk.EConsent {...}" lines. */
    public static String printed() {
        synchronized (printed) {
            return printed.toString();
        }
    }

    /** The events that reach Analytics from now on (and the last ones before). */
    public static List<Event> analyticsEvents() {
        // Copy-on-write, so the test can iterate the list while other threads still add events.
        List<Event> events = new CopyOnWriteArrayList<>();
        Analytics.getInstance().registerConsumer(new AnalyticsEventConsumer() {
            @Override
            public String getName() {
                return "test";
            }

            @Override
            public void onEvent(Event event) {
                events.add(event);
            }
        });
        return events;
    }

    /** Lets background work finish and runs what it posted to the main looper. */
    public static void settle() throws InterruptedException {
        // Ten rounds of a 30 ms real sleep followed by idle(), about 300 ms in all, so work that
        // posts further work still lands; the clock is never moved.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Advances the clock by millis, in steps, letting background work run between them. */
    public static void advance(long millis) throws InterruptedException {
        // Steps of at most 100 ms: 250 gives idleFor 100, 100, 50, with a 5 ms sleep after each;
        // zero or negative millis does nothing.
        for (long done = 0; done < millis; done += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, millis - done)));
            Thread.sleep(5);
        }
    }
}
