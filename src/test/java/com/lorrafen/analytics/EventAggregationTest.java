/*
 * Counts events flagged for aggregation per name while a session runs and checks that they go out
 * as a single ad_count Firebase event. Flushes happen when a session stops, when the next one
 * starts, and on a repeating timer. The timer of the second session is built while RxJava's io
 * scheduler is replaced by a TestScheduler, so its ticks can be driven by hand.
 */
package com.lorrafen.analytics;

import static com.lorrafen.analytics.Prints.lines;
import static com.lorrafen.analytics.Prints.params;
import static org.junit.Assert.assertEquals;

import com.lorrafen.analytics.unity.AnalyticsPlugin;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import host.AppTestBase;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

/** AGGREGATE=1 events are counted per name and flushed as one ad_count at session stop and start and every interval. */
@RunWith(RobolectricTestRunner.class)
public class EventAggregationTest extends AppTestBase {

    /**
     * Every ad_count carries exactly these keys; counters that saw no events are still present
     * with the value "0".
     */
    private static final Set<String> KEYS = new TreeSet<>(List.of("banner_request", "banner_loaded", "banner_failed",
            "inter_request", "inter_loaded", "inter_failed", "rewarded_request", "rewarded_loaded", "rewarded_failed",
            "connection", "seq_num", "session"));

    /**
     * Returns the params of the index-th ad_count line and fails unless its keys are exactly KEYS.
     */
    private static Map<String, String> adCount(int index) {
        Map<String, String> params = params(lines("FirebaseAnalytics logEvent ad_count ").get(index));
        assertEquals(KEYS, new TreeSet<>(params.keySet()));
        return params;
    }

    @Test
    public void countsAreFlushedAsOneAdCountAtSessionStopStartAndEachConfigInterval() throws Exception {
        ActivityController<UnityPlayerActivity> game = Prints.startGame();
        // Earlier ad_count lines, such as the one from the first session start, shift the index of
        // this test's flushes; the later indices count from here.
        int flushes = lines("FirebaseAnalytics logEvent ad_count ").size();
        // Two interstitial requests and one banner load become inter_request=2 and
        // banner_loaded=1. The interstitial impression has no counter among KEYS.
        AnalyticsPlugin.AnalyticsSendEvent("ad_interstitial_request", "{}");
        AnalyticsPlugin.AnalyticsSendEvent("ad_interstitial_request", "{}");
        AnalyticsPlugin.AnalyticsSendEvent("ad_banner_loaded", "{}");
        AnalyticsPlugin.AnalyticsSendEvent("ad_interstitial_impression", "{}");
        settle();
        // Stopping the session flushes the counts gathered so far.
        game.pause().stop();
        settle();
        Map<String, String> stop = adCount(flushes);
        assertEquals("2", stop.get("inter_request"));
        assertEquals("1", stop.get("banner_loaded"));
        assertEquals("0", stop.get("inter_loaded"));

        // The next session's timer ticks on a test clock.
        advance(11000);
        TestScheduler clock = new TestScheduler();
        // Only the work scheduled while the activity resumes gets the test clock; the handler is
        // reset right after, so other io work runs as before.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> clock);
        game.restart().resume();
        RxJavaPlugins.setIoSchedulerHandler(null);
        // Runs the actions due at time zero, which include the session-start flush; the counts
        // were reset by the stop flush, so inter_request is "0".
        clock.triggerActions();
        settle();
        assertEquals("0", adCount(flushes + 1).get("inter_request"));
        AnalyticsPlugin.AnalyticsSendEvent("ad_rewarded_failed", "{}");
        settle();
        // After 59 s no further ad_count is printed; one more second makes 60 s, the interval
        // here, and brings the third flush with rewarded_failed=1.
        clock.advanceTimeBy(59, TimeUnit.SECONDS);
        settle();
        assertEquals(flushes + 2, lines("FirebaseAnalytics logEvent ad_count ").size());
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        settle();
        assertEquals("1", adCount(flushes + 2).get("rewarded_failed"));
    }
}
