/*
 * Checks how MultiProcessApplication decides whether it runs in the main process. The checks feed
 * two name sources, the Robolectric process name and an ActivityManager entry for this pid, and
 * read the answer after the cached result has been cleared.
 */
package com.lorrafen.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import com.lorrafen.modules.MultiProcessApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import host.AppTestBase;

/** Main-process detection: the first provider that names the process decides; none naming it means main. */
@RunWith(RobolectricTestRunner.class)
public class ProcessNameTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    private final String pkg = app.getPackageName();

    /**
     * Sets the Robolectric process name as the first source and the ActivityManager entry for this
     * pid as the second, then clears the cache so the next call computes the answer again.
     */
    private boolean detect(String processName, String activityManagerName) throws Exception {
        ShadowApplication.setProcessName(processName);
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.pid = android.os.Process.myPid();
        info.processName = activityManagerName;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(activityManagerName == null ? List.of() : List.of(info));
        Field cache = MultiProcessApplication.class.getDeclaredField("isMainProcess");
        cache.setAccessible(true);
        ((AtomicInteger) cache.get(null)).set(0);
        return MultiProcessApplication.Companion.isMainProcess(app);
    }

    @Test
    public void firstNamingProviderDecidesAndNoNameMeansMain() throws Exception {
        // The first source names the package, so the process is main even though the
        // ActivityManager calls it ":remote".
        assertTrue(detect(pkg, pkg + ":remote"));
        assertFalse(detect(pkg + ":remote", pkg));
        // An empty first name passes the decision to the ActivityManager, which names ":remote",
        // so the process is not main.
        assertFalse(detect("", pkg + ":remote"));
        assertTrue(detect("", pkg));
        // With no name from either source the process counts as main.
        assertTrue(detect("", null));
    }
}
