/*
 * Checks the application the manifest starts: it must be BrainGameApplication, it must see itself
 * as the main process, and every module singleton must be reachable afterwards. Reaching each
 * getInstance proves that its init ran during application creation.
 */
package com.lorrafen.modules;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lorrafen.brain.test.easy.game.BrainGameApplication;
import com.lorrafen.abtest.AbTestManager;
import com.lorrafen.analytics.AnalyticsManager;
import com.lorrafen.config.Config;
import com.lorrafen.consent.Consent;
import com.lorrafen.crosspromo.CrossPromo;
import com.lorrafen.lifecycle.Lifecycle;
import com.lorrafen.rate.RateManager;
import com.lorrafen.web.identification.Identification;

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
        // isMainProcess caches its answer in a static AtomicInteger, so this reads the result
        // settled at startup.
        assertTrue(MultiProcessApplication.Companion.isMainProcess(app));
        // Every part's init ran inside Modules.initialize: each getInstance throws before it.
        assertNotNull(Lifecycle.Companion.getInstance().getSessionTracker());
        assertNotNull(Identification.getInstance());
        assertNotNull(Consent.getInstance());
        assertNotNull(Config.getInstance());
        assertNotNull(RateManager.getInstance());
        assertNotNull(AnalyticsManager.getInstance());
        assertNotNull(CrossPromo.Companion.getInstance());
        assertNotNull(AbTestManager.Companion.getInstance());
    }
}
