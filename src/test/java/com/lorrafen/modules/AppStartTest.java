package com.lorrafen.modules;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lorrafen.brain.test.easy.game.BrainGameApplication;
import com.lorrafen.lifecycle.Lifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void manifestStartsBrainGameApplicationInMainProcessAndInitializesModules() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof BrainGameApplication);
        assertTrue(MultiProcessApplication.Companion.isMainProcess(app));
        // Lifecycle.init ran inside Modules.initialize: getInstance throws before it.
        assertNotNull(Lifecycle.Companion.getInstance().getSessionTracker());
    }
}
