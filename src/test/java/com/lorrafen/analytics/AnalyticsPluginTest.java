/*
 * Each test first gives consent so that events are sent at once rather than queued. Events then
 * enter either through AnalyticsPlugin's JSON entry points or through CustomEvent builders sent to
 * Analytics directly. Results are read back from the lines that each service prints, or from the
 * AnalyticsModule log tag.
 */
package com.lorrafen.analytics;

import static com.lorrafen.analytics.Prints.lines;
import static com.lorrafen.analytics.Prints.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.lorrafen.ads.settings.Settings;
import com.lorrafen.analytics.event.CustomEvent;
import com.lorrafen.analytics.event.Event;
import com.lorrafen.analytics.unity.AnalyticsPlugin;
import com.lorrafen.config.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

import host.AppTestBase;

/** AnalyticsPlugin's jobs with consent held: events by their table row, dropped events, properties, Adjust's exceptions. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsPluginTest extends AppTestBase {

    @Before
    public void holdConsent() throws InterruptedException {
        // Without this, events with no consent flag would wait in the pre-consent queue and no
        // service line would be printed.
        Prints.holdConsent();
    }

    @Test
    public void tableEventReachesTheServicesOfItsRowWithParamsSeqNumAndSession() throws Exception {
        // ad_spent30mins has a row naming three services, while ad_crosspromo_show's row names
        // Firebase only; sending both shows that the row, not the caller, picks the services.
        AnalyticsPlugin.AnalyticsSendEvent("ad_spent30mins", "{\"job\":\"send\"}");
        AnalyticsPlugin.AnalyticsSendEvent("ad_crosspromo_show", "{\"job\":\"send\"}");
        settle();

        // For Adjust the line carries cufkan where the other services print the event name.
        for (String service : new String[] {"FirebaseAnalytics logEvent ad_spent30mins ",
                "AppEventsLogger logEvent ad_spent30mins ", "Adjust trackEvent cufkan "}) {
            assertEquals(service, 1, lines(service).size());
            Map<String, String> params = params(lines(service).get(0));
            assertEquals("send", params.get("job"));
            // seq_num is added by the module, not by the caller's JSON, and it must be a positive
            // number.
            assertTrue(Integer.parseInt(params.get("seq_num")) > 0);
            assertTrue(params.containsKey("session"));
        }
        // Crashlytics logs the event as well, with the caller's params.
        assertEquals(1, lines("Crashlytics log ad_spent30mins: ", "job=send").size());
        // Its row names Firebase alone.
        assertEquals(1, lines("FirebaseAnalytics logEvent ad_crosspromo_show ", "job=send").size());
        assertTrue(lines("AppEventsLogger logEvent ad_crosspromo_show").isEmpty());
        assertTrue(lines("Adjust trackEvent ad_crosspromo_show").isEmpty());
    }

    @Test
    public void eventWithoutTableRowIsDroppedAndLoggedWhenInitAsksForLogs() throws Exception {
        // First send with logs off, then with logs on: the drop is logged only the second time, so
        // the count of 1 below proves the first drop stayed silent.
        AnalyticsPlugin.AnalyticsInit("{\"logs\":false}");
        AnalyticsPlugin.AnalyticsSendEvent("level_up", "{\"job\":\"quiet\"}");
        settle();
        AnalyticsPlugin.AnalyticsInit("{\"logs\":true}");
        AnalyticsPlugin.AnalyticsSendEvent("level_up", "{\"job\":\"drop\"}");
        settle();

        assertEquals(1, ShadowLog.getLogsForTag("AnalyticsModule").stream()
                .filter(log -> log.msg.startsWith("Unable to send event without service info") && log.msg.contains("level_up"))
                .count());
        // The dropped event reached no service, under either logs setting.
        assertTrue(lines("", "level_up").isEmpty());
    }

    @Test
    public void setPropertyIsCarriedByLaterEvents() throws Exception {
        AnalyticsPlugin.AnalyticsSendEvent("ad_crosspromo_click", "{\"job\":\"before\"}");
        settle();
        AnalyticsPlugin.AnalyticsSetProperty("player", "pro");
        AnalyticsPlugin.AnalyticsSendEvent("ad_crosspromo_click", "{\"job\":\"after\"}");
        settle();

        // The property set between the two sends appears only in the later event; the earlier one
        // is not changed.
        assertFalse(params(lines("FirebaseAnalytics logEvent ad_crosspromo_click", "job=before").get(0)).containsKey("player"));
        assertEquals("pro", params(lines("FirebaseAnalytics logEvent ad_crosspromo_click", "job=after").get(0)).get("player"));
    }

    @Test
    public void typedParamValuesSurviveFirebasesTrimTo25AndTheSavedEventJson() throws Exception {
        // 26 integer params p0 to p25 go to Firebase alone; its line keeps 25 of them.
        CustomEvent.Builder builder = new CustomEvent.Builder("many_params").setService("firebase");
        for (int i = 0; i < 26; i++) {
            builder.set("p" + i, i);
        }
        builder.build().send(Analytics.getInstance());
        settle();
        Map<String, String> params = params(lines("FirebaseAnalytics logEvent many_params ").get(0));
        assertEquals(25, params.size());
        // No value printed as "null", so the integer values were kept through the trim rather than
        // lost as untyped data.
        assertFalse(params.toString(), params.containsValue("null"));

        // An event built with an int and a boolean is saved and read back; its Bundle then holds
        // both as strings, "2" and "true".
        Settings.getInstance().saveEvent("typed", new Event.Builder("typed").set("level", 2).set("won", true).build());
        Bundle saved = Settings.getInstance().getEvent("typed").get().getData();
        assertEquals("2", saved.getString("level"));
        assertEquals("true", saved.getString("won"));
    }

    @Test
    public void adjustSkipsTheTokensOfTheConfigsExceptionsAndSendsTokenlessEventsByName() throws Exception {
        // The exceptions list holds one Adjust token and one event name; events matching either
        // are not sent to Adjust.
        Config.getInstance().saveConfig("{\"analytics\":{\"adjust_exceptions\":[\"q8w2e4\",\"skipped_event\"]}}");
        settle();
        // Three events: token q8w2e4 (on the list), token k2m4n6 (sent), and no token under the
        // listed name skipped_event; the token param records String.valueOf(token), which is
        // "null" for the last.
        for (String token : new String[] {"q8w2e4", "k2m4n6", null}) {
            new CustomEvent.Builder(token == null ? "skipped_event" : "tokened_event").setService("adjust")
                    .setAdjustToken(token).set("token", String.valueOf(token)).build().send(Analytics.getInstance());
        }
        // With no token and a name that is not listed, Adjust gets the event under its name.
        new CustomEvent.Builder("named_event").setService("adjust").build().send(Analytics.getInstance());
        settle();

        // Only one Adjust line carries a token param at all, the k2m4n6 one, so both excepted
        // events were skipped.
        assertEquals(1, lines("Adjust trackEvent ", "token=").size());
        assertEquals(1, lines("Adjust trackEvent k2m4n6 ", "token=k2m4n6").size());
        assertEquals(1, lines("Adjust trackEvent named_event ").size());
    }
}
