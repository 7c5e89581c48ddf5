/*
 * Runs as a started service that does nothing on bind or start. Its job is to receive
 * onTaskRemoved when the app's task is removed, then force-stop the tracker's session and stop
 * itself. SessionTrackerImpl starts it when a session enters STARTED and stops it when a session
 * reaches STOPPED.
 */
package com.lorrafen.lifecycle.session

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

import com.lorrafen.lifecycle.Lifecycle

/**
 * Service for sessions keeping.
 */
internal class SessionService : Service() {

    companion object {

        internal fun startService(context: Context) {
            context.startService(Intent(context, SessionService::class.java))
        }

        internal fun stopService(context: Context) {
            context.stopService(Intent(context, SessionService::class.java))
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Because of START_NOT_STICKY, the system does not recreate the service after killing it.
        return START_NOT_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        val sessionTracker = Lifecycle.asSessionTracker()
        // The force stop only applies when the tracker is this implementation, because
        // forceStopSession is internal to it.
        if (sessionTracker is SessionTrackerImpl) {
            sessionTracker.forceStopSession()
        }
        stopSelf()
    }
}
