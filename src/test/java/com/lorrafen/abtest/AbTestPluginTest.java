/*
 * Drives AbTestPlugin's Unity entry points and checks each place a group shows up: what
 * GetAbTestGroup returns, the ab_apply posts, the ab_groups of the stored config, and the update
 * message printed for the Unity object. The helpers read these through ConfigHost. waitFor polls
 * until the asynchronous work has landed, and only then do the exact asserts run.
 */
package com.lorrafen.abtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorrafen.abtest.unity.AbTestPlugin;
import com.lorrafen.config.Config;
import com.lorrafen.config.ConfigHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AbTestPluginTest extends ConfigHost {

    /**
     * Prefix of a printed send to the Unity object "Sdk" with method EABTestUpdated. The object
     * name comes from the unityObject that AbTestInit receives.
     */
    private static final String UPDATED = "UnitySendMessage Sdk.EABTestUpdated ";

    private static void saveGroups(String groups) throws InterruptedException {
        // Wraps the array text as the ab_groups field, so "[]" becomes {"ab_groups":[]}.
        Config.getInstance().saveConfig("{\"ab_groups\":" + groups + "}");
        settle();
    }

    private static long applied(String test, String group) {
        // Counts the ab_apply posts whose ab_<test> field equals group. applied("color", "blue")
        // counts forms with ab_color=blue, and a form without that field does not count.
        return posted("ab_apply").stream().filter(form -> group.equals(form.get("ab_" + test))).count();
    }

    /** The group of test in the stored config's ab_groups, "" when the test is absent. */
    private static String storedGroup(String test) {
        for (JsonElement group : storedConfig().getAsJsonArray("ab_groups")) {
            if (group.getAsJsonObject().get("name").getAsString().equals(test)) {
                return group.getAsJsonObject().get("group").getAsString();
            }
        }
        return "";
    }

    private static String lastUpdate() {
        String printed = printed();
        int at = printed.lastIndexOf(UPDATED);
        // Takes the text after the last prefix, up to the end of that line. For a line ending in
        // {"music":"on"} it returns that JSON.
        return at < 0 ? "" : printed.substring(at + UPDATED.length(), printed.indexOf('\n', at)).trim();
    }

    @Test
    public void abTestInitSendsEveryTestAndGroupWhenTheGroupsChange() throws Exception {
        AbTestPlugin.AbTestInit("{\"unityObject\":\"Sdk\",\"logs\":true}");
        // it subscribes on a computation thread
        settle();
        saveGroups("[{\"name\":\"music\",\"group\":\"on\"},{\"name\":\"speed\",\"group\":\"fast\"}]");
        JsonObject expected = JsonParser.parseString("{\"music\":\"on\",\"speed\":\"fast\"}").getAsJsonObject();
        // The startsWith check keeps non-JSON text away from the parser, and comparing parsed
        // trees ignores key order.
        waitFor(() -> lastUpdate().startsWith("{") && JsonParser.parseString(lastUpdate()).equals(expected));
        assertEquals(expected, JsonParser.parseString(lastUpdate()));
    }

    @Test
    public void applyAbGroupStoresItPostsAbApplyAndSavesTheAnsweredConfig() throws Exception {
        AbTestPlugin.ApplyAbGroup("color", "blue");
        assertEquals("blue", AbTestPlugin.GetAbTestGroup("color"));
        waitFor(() -> storedGroup("color").equals("blue"));
        // Exactly one ab_apply went out for the one ApplyAbGroup call.
        assertEquals(1, applied("color", "blue"));
        assertEquals("blue", storedGroup("color"));
        assertEquals("blue", AbTestPlugin.GetAbTestGroup("color"));
    }

    @Test
    public void theFirstGroupOfATestWins() throws Exception {
        saveGroups("[{\"name\":\"hints\",\"group\":\"a\"}]");
        AbTestPlugin.ApplyAbGroup("hints", "b");
        AbTestPlugin.ApplyAbGroup("size", "s");
        AbTestPlugin.ApplyAbGroup("size", "l");
        // Waiting until size is stored means the ab_apply round has finished, so the zero counts
        // below are not just early.
        waitFor(() -> storedGroup("size").equals("s"));
        assertEquals("a", AbTestPlugin.GetAbTestGroup("hints"));
        assertEquals("s", AbTestPlugin.GetAbTestGroup("size"));
        assertEquals(0, applied("hints", "b"));
        assertEquals(0, applied("size", "l"));
    }

    @Test
    public void anAppliedGroupThatTheConfigContradictsStaysAndIsSentAgain() throws Exception {
        AbTestPlugin.ApplyAbGroup("shape", "round");
        // the config arrives before the ab_apply has gone out
        saveGroups("[{\"name\":\"shape\",\"group\":\"square\"}]");
        assertEquals("round", AbTestPlugin.GetAbTestGroup("shape"));
        // Two posts of round: one for the first apply, and the resend after the contradicting
        // config.
        waitFor(() -> applied("shape", "round") == 2 && storedGroup("shape").equals("round"));
        assertEquals(2, applied("shape", "round"));
        assertEquals("round", storedGroup("shape"));
    }
}
