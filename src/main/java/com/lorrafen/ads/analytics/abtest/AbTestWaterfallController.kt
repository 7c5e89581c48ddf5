/*
 * Schedules a one-time analytics event for the waterfall A/B group, sent at the start of a later
 * session. When AbTestApi reports a group different from the stored one, the new group is stored
 * and the send session is set to the current session id plus one. Each STARTED session then checks
 * whether its id has reached that number. If so, it clears the schedule and logs the group. Both
 * values are kept in AbTestWaterfallSettings, which links the two subscriptions.
 */
package com.lorrafen.ads.analytics.abtest

import com.lorrafen.abtest.AbTestApi
import com.lorrafen.analytics.log.AnalyticsLog
import com.lorrafen.lifecycle.session.Session
import com.lorrafen.lifecycle.session.SessionState
import com.lorrafen.lifecycle.session.SessionTracker

/**
 * Responsible for analytics event sending when [AB_TEST_GROUP_AD_WATERFALL] is changed.
 * On the next session after the abTest group changed the log event will be sent.
 */
internal class AbTestWaterfallController(
        abTestManager: AbTestApi,
        private val sessionTracker: SessionTracker,
        private val logger: AbTestWaterfallLogger,
        private val settings: AbTestWaterfallSettings
) {

    init {
        sessionTracker.asObservable()
                // only sessions in state 101
                .filter { it.state == SessionState.STARTED }
                .doOnNext { onNewSession(it) }
                .subscribe()

        abTestManager.getAbTestGroup(AB_TEST_GROUP_AD_WATERFALL)
                .doOnNext { onAbTestGroupChanged(it) }
                .subscribe()
    }

    private fun onAbTestGroupChanged(group: String) {
        // An unchanged group schedules nothing, so repeated emissions of the same group do not
        // resend.
        if (settings.currentGroup == group) {
            return
        }

        // Example: the group changes during session 7, so the event waits for session 8.
        val sessionNumberToSend = sessionTracker.session.id + 1
        AnalyticsLog.v("$TAG scheduling send group: $group on session: $sessionNumberToSend")
        settings.sessionToSend = sessionNumberToSend
        settings.currentGroup = group
    }

    private fun onNewSession(session: Session) {
        val sessionNumber = session.id
        val sessionToSend = settings.sessionToSend
        if (sessionToSend == SEND_DISABLED) {
            return
        }

        // Uses < rather than ==, so a later session (9 when 8 was scheduled) still sends.
        if (sessionNumber < sessionToSend) {
            return
        }

        // Cleared before the empty check, so an empty group is reported once rather than on every
        // session.
        settings.sessionToSend = SEND_DISABLED

        val currentGroup = settings.currentGroup
        if (currentGroup.isEmpty()) {
            AnalyticsLog.e("$TAG ERROR: event should be sent but group is empty")
            return
        }
        logger.logAbWaterfall(currentGroup)
    }

}

/**
 * Key under which the waterfall group is requested from AbTestApi.
 */
const val AB_TEST_GROUP_AD_WATERFALL = "ab_waterfall"

private const val TAG = "AbTestWaterfallController"
