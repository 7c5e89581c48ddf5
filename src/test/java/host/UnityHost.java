/*
 * Plays the Unity runtime against the app inside Robolectric. run reads the call script, moves the
 * clock past boot, opens the manifest's launcher activity and covers it with UnityPlayerActivity.
 * It then walks the script word by word, settling after each word and opening whatever activities
 * the app asked to start. Those screens sit in covering, so background and foreground act on the
 * topmost one, and a screen that finishes hands the focus back to the game. call maps a
 * Class.Method word to a public static plugin method by package search and argument count.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.robolectric.RuntimeEnvironment;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;


/**
 * The start command (README's ./run): not a test; surefire runs it only when asked by name. Starts the server
 * replacement, the app from its manifest and its launcher screen, then plays the Unity host: starts the game
 * activity and makes the plugin calls read from the file named by -Dhost.calls, one argument a line:
 * {@code Class.Method [string args...]}, {@code pause=MS} (advances the clock), {@code background},
 * {@code foreground}.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost extends AppTestBase {

    /**
     * Searched in this order; when two packages hold a class of the same simple name with a
     * matching method, the earlier package wins.
     */
    private static final String[] PLUGIN_PACKAGES = {"com.lorrafen.unity", "com.lorrafen.lifecycle.unity",
            "com.lorrafen.consent.unity", "com.lorrafen.config.unity", "com.lorrafen.abtest.unity",
            "com.lorrafen.analytics.unity", "com.lorrafen.crosspromo.unity", "com.lorrafen.rate.unity",
            "com.lorrafen.ads.unity", "com.solmero.host"};

    @Test
    public void run() throws Exception {
        // One word per line, never split on spaces, so an argument may contain spaces; a blank
        // line becomes an empty-string argument.
        List<String> args = Files.readAllLines(Paths.get(System.getProperty("host.calls")));
        // Robolectric's Log output joins System.out, so it lands in the printed buffer too.
        ShadowLog.stream = System.out;
        // Robolectric's clock starts near 0; a device's has run since boot (the config's 10 s throttle reads it).
        advance(10_000);
        // The manifest must declare a launcher activity in the app's own package; otherwise info
        // is null and the println below throws.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launcher, 0);
        System.out.println("host: launcher " + info.activityInfo.name);
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup();
        settle();
        // The game's activity covers the launcher screen, as starting it on a device does.
        screen.pause();
        ActivityController<UnityPlayerActivity> game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        screen.stop();
        settle();
        // i advances inside the body: past the word, and also past its arguments when the word is
        // a call.
        for (int i = 0; i < args.size(); ) {
            String word = args.get(i++);
            // pause=2500 advances the clock 2500 ms. background pauses and stops the topmost
            // covering screen, and foreground restarts and resumes it; the game is used when
            // nothing covers it.
            if (word.startsWith("pause=")) {
                advance(Long.parseLong(word.substring(6)));
            } else if (word.equals("background")) {
                (covering.isEmpty() ? game : covering.get(covering.size() - 1)).pause().stop();
            } else if (word.equals("foreground")) {
                (covering.isEmpty() ? game : covering.get(covering.size() - 1)).restart().resume();
            } else {
                // Lines up to the next command word become string arguments: Consent.Show, a, b
                // calls with [a, b]. An argument shaped like Class.Method starts a new call
                // instead.
                List<String> params = new ArrayList<>();
                while (i < args.size() && !isCommand(args.get(i))) {
                    params.add(args.get(i++));
                }
                call(word, params);
            }
            // Runs after every word, so whatever a call posted and any screen it started are
            // handled before the next word.
            settle();
            openStartedActivities(game);
        }
    }

    /**
     * Robolectric records the screens the app starts without opening them: the host opens those of the app over
     * the game, which goes back to the foreground once they finish, as on a device.
     */
    static void openStartedActivities(ActivityController<?> game) throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            System.out.println("host: started " + intent);
            // Only the app's own activities are opened; intents for other packages, or intents
            // that resolve to nothing, are printed and dropped.
            if (info != null && info.activityInfo.packageName.equals(RuntimeEnvironment.getApplication().getPackageName())) {
                game.pause();
                // targetActivity is set for an activity-alias, whose name is not a loadable class,
                // so the activity it points to is built instead.
                ActivityController<? extends Activity> screen = Robolectric.buildActivity(Class.forName(
                        info.activityInfo.targetActivity != null ? info.activityInfo.targetActivity
                                : info.activityInfo.name).asSubclass(Activity.class), intent).setup();
                game.stop();
                covering.add(screen);
                settle();
            }
        }
        // Iterates over a copy because finished screens are removed inside the loop; the game is
        // restarted and resumed once for each finished screen.
        for (ActivityController<? extends Activity> screen : new ArrayList<>(covering)) {
            if (screen.get().isFinishing()) {
                screen.pause().stop().destroy();
                covering.remove(screen);
                game.restart().resume();
                settle();
            }
        }
    }

    /**
     * Screens opened over the game, oldest first; the last one is in front.
     */
    private static final List<ActivityController<? extends Activity>> covering = new ArrayList<>();

    static boolean isCommand(String word) {
        // Class.Method needs an upper-case first letter and one dot between word characters:
        // Consent.Show is a command, while consent.show or 3.5 is an argument.
        return word.startsWith("pause=") || word.equals("background") || word.equals("foreground")
                || word.matches("[A-Z]\\w*\\.\\w+");
    }

    static void call(String name, List<String> params) throws Exception {
        // Split at the first dot; a first script word with no dot makes substring throw
        // StringIndexOutOfBoundsException.
        String className = name.substring(0, name.indexOf('.'));
        String methodName = name.substring(name.indexOf('.') + 1);
        for (String pkg : PLUGIN_PACKAGES) {
            Class<?> plugin;
            try {
                plugin = Class.forName(pkg + "." + className);
            } catch (ClassNotFoundException e) {
                continue;
            }
            // getMethods lists public methods, inherited ones included, in no fixed order, so
            // among overloads of equal arity any one may be chosen.
            for (Method method : plugin.getMethods()) {
                // An activity parameter (the Zendesk helpers') gets Unity's current activity.
                List<Object> values = new ArrayList<>(params);
                Class<?>[] types = method.getParameterTypes();
                for (int i = 0; i < types.length; i++) {
                    if (Activity.class.isAssignableFrom(types[i])) {
                        // The activity goes in at its parameter's position, or at the end when
                        // fewer arguments precede it: (String, Activity) with [x] gives [x,
                        // activity].
                        values.add(Math.min(i, values.size()), UnityPlayer.currentActivity);
                    }
                }
                // Arity is compared after the activity was added, but argument types are not, so a
                // non-String parameter makes invoke throw IllegalArgumentException.
                if (method.getName().equals(methodName) && types.length == values.size()) {
                    // The receiver is null, so only static methods can be invoked.
                    Object result = method.invoke(null, values.toArray());
                    System.out.println("host: " + name + params + " -> " + result);
                    return;
                }
            }
        }
        throw new IllegalArgumentException("no plugin method " + name + " with " + params.size() + " arguments");
    }
}
