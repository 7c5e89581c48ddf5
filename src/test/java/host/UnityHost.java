package host;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.robolectric.RuntimeEnvironment;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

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

    private static final String[] PLUGIN_PACKAGES = {"com.lorrafen.unity", "com.lorrafen.lifecycle.unity",
            "com.lorrafen.consent.unity", "com.lorrafen.config.unity", "com.lorrafen.abtest.unity",
            "com.lorrafen.analytics.unity", "com.lorrafen.crosspromo.unity", "com.lorrafen.rate.unity",
            "com.lorrafen.ads.unity"};

    @Test
    public void run() throws Exception {
        List<String> args = Files.readAllLines(Paths.get(System.getProperty("host.calls")));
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
        for (int i = 0; i < args.size(); ) {
            String word = args.get(i++);
            if (word.startsWith("pause=")) {
                advance(Long.parseLong(word.substring(6)));
            } else if (word.equals("background")) {
                game.pause().stop();
            } else if (word.equals("foreground")) {
                game.restart().start().resume();
            } else {
                List<String> params = new ArrayList<>();
                while (i < args.size() && !isCommand(args.get(i))) {
                    params.add(args.get(i++));
                }
                call(word, params);
            }
            settle();
        }
    }

    static boolean isCommand(String word) {
        return word.startsWith("pause=") || word.equals("background") || word.equals("foreground")
                || word.matches("[A-Z]\\w*\\.\\w+");
    }

    static void call(String name, List<String> params) throws Exception {
        String className = name.substring(0, name.indexOf('.'));
        String methodName = name.substring(name.indexOf('.') + 1);
        for (String pkg : PLUGIN_PACKAGES) {
            Class<?> plugin;
            try {
                plugin = Class.forName(pkg + "." + className);
            } catch (ClassNotFoundException e) {
                continue;
            }
            for (Method method : plugin.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.size()) {
                    Object result = method.invoke(null, params.toArray());
                    System.out.println("host: " + name + params + " -> " + result);
                    return;
                }
            }
        }
        throw new IllegalArgumentException("no plugin method " + name + " with " + params.size() + " arguments");
    }
}
