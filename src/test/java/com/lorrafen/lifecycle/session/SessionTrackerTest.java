/*
 * Checks the session rules on a SessionTrackerImpl built fresh for each test over its own
 * ActivityTrackerImpl, with one plain Activity whose visibility drives the session. Each test
 * moves the clock or sends screen broadcasts, then reads the session's state and id. The trackers
 * are wired in @Before before the activity is built, so the tracker sees that activity start.
 */
package com.lorrafen.lifecycle.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.lorrafen.lifecycle.activity.ActivityTrackerImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import host.AppTestBase;

/** The session rules on a tracker of its own: the 10 s timeout, a new session after it, the screen turning off. */
@RunWith(RobolectricTestRunner.class)
public class SessionTrackerTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    private SessionTrackerImpl tracker;
    private ActivityController<Activity> screen;

    @Before
    public void startScreen() {
        ActivityTrackerImpl activities = new ActivityTrackerImpl();
        // The activity tracker is registered on the application before the session tracker is
        // built over it, so it observes every activity callback from here on.
        activities.register(app);
        tracker = new SessionTrackerImpl(app, activities);
        // setup runs create, start and resume, so every test begins with a STARTED session.
        screen = Robolectric.buildActivity(Activity.class).setup();
    }

    @Test
    public void sessionStopsAtTheTimeoutAndTheNextStartIsANewSession() throws Exception {
        int id = tracker.getSession().getId();
        assertEquals(SessionState.STARTED, tracker.getSession().getState());
        screen.pause().stop();
        assertEquals(SessionState.MAY_STOP, tracker.getSession().getState());
        // 9,900 ms after the stop the session is still MAY_STOP, and the next 100 ms reach exactly
        // 10,000 ms and stop it, so the boundary sits at the full ten seconds.
        advance(9_900);
        assertEquals(SessionState.MAY_STOP, tracker.getSession().getState());
        advance(100);
        assertEquals(SessionState.STOPPED, tracker.getSession().getState());
        // Stopping the session also stops SessionService on the application.
        assertEquals(SessionService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        screen.restart().resume();
        assertEquals(SessionState.STARTED, tracker.getSession().getState());
        // The new session gets a larger id than the stopped one.
        assertTrue(tracker.getSession().getId() > id);
    }

    @Test
    public void screenOffMayStopAndUserPresentMerges() throws Exception {
        // The PowerManager is set to non-interactive so that it agrees with the SCREEN_OFF
        // broadcast that follows.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        settle();
        assertEquals(SessionState.MAY_STOP, tracker.getSession().getState());
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        settle();
        assertEquals(SessionState.MERGED, tracker.getSession().getState());
        // A merged session outlives the ten-second timeout, so no stop timer is left running after
        // the merge.
        advance(11_000);
        assertEquals(SessionState.MERGED, tracker.getSession().getState());
    }

    @Test
    public void anActivityStartedAndStoppedWhileTheScreenIsOffStartsNoSession() throws Exception {
        // Lets the first session time out, so the test starts from STOPPED.
        screen.pause().stop();
        advance(10_000);
        int id = tracker.getSession().getId();
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        // The activity is shown while the screen reports non-interactive, and the id check below
        // shows that this does not open a session.
        screen.restart().resume();
        screen.pause().stop();
        advance(10_000);
        assertEquals(SessionState.STOPPED, tracker.getSession().getState());
        // The id is unchanged, so no new session was created while the screen was off.
        assertEquals(id, tracker.getSession().getId());
    }
}
