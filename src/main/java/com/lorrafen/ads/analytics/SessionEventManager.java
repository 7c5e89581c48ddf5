/*
 * Turns session lifecycle states into SdkLogger calls. A started or merged session restarts the
 * foreground timer and logs an open, and a started one is counted first. A possible stop logs the
 * close with a reason drawn from the foreground activity, ends screen timing, adds foreground time
 * to the stored total and runs the seven-day checks, in that order.
 */
package com.lorrafen.ads.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.SystemClock;

import com.lorrafen.lifecycle.Lifecycle;
import com.lorrafen.lifecycle.session.Session;
import com.lorrafen.lifecycle.session.SessionState;

public class SessionEventManager {

    private static volatile SessionEventManager sInstance;

    /**
     * In-memory count of STARTED states since the process began, so the first is 1 and logged as
     * launch.
     */
    private int mSessionCount = 0;
    /**
     * Elapsed-realtime stamp of the last foreground entry; 0 until the first one, which
     * handleAppClosed treats as no duration.
     */
    private long mStartAppTime = 0;

    private Application mContext;

    public static SessionEventManager getInstance() {
        return sInstance;
    }

    public static void init(Context context) {
        if (sInstance == null) {
            synchronized (SessionEventManager.class) {
                if (sInstance == null) {
                    sInstance = new SessionEventManager(context);
                }
            }
        }
    }

    private SessionEventManager(Context context) {
        mContext = (Application) context.getApplicationContext();

        // session states: 101 started, 103 foreground, 102 background
        Lifecycle.asSessionObservable()
                .flatMap(Session::asObservable)
                .doOnNext(sessionState -> {
                    switch (sessionState) {
                        case SessionState.STARTED:
                            onSessionStarted();
                            // falls through: a new session is also in foreground
                        case SessionState.MERGED:
                            onAppInForeground();
                            break;
                        case SessionState.MAY_STOP:
                            onAppInBackground(getCloseReason());
                            break;
                    }
                })
                .subscribe();
    }

    private void onSessionStarted() {
        mSessionCount++;
        SdkLogger.handleSessionStarted(mSessionCount);
    }

    private void onAppInForeground() {
        mStartAppTime = SystemClock.elapsedRealtime();

        SdkLogger.handleAppOpened();
    }

    private void onAppInBackground(AppCloseReason closeReason) {
        // Order matters: the close event reads the current screen before null clears it, and the
        // background call adds to the total time that the seven-day check then reads.
        SdkLogger.handleAppClosed(mStartAppTime, closeReason);
        SdkLogger.handleAppScreenTime(null);

        SdkLogger.handleAppInBackground(mStartAppTime);
        SdkLogger.handleAnalyticsEvents_7d(mContext);
    }

    private AppCloseReason getCloseReason() {
        Activity activity = Lifecycle.asActivityTracker().getForegroundActivity();

        // No foreground activity is reported as CRASH, a finishing one as BACK, any other as
        // BACKGROUND.
        if (activity == null) {
            return AppCloseReason.CRASH;
        } else {
            if (activity.isFinishing()) {
                return AppCloseReason.BACK;
            } else {
                return AppCloseReason.BACKGROUND;
            }
        }
    }
}
