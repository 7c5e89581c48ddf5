/*
 * Sends cross-promo analytics events, each built with Event.Builder and sent through Analytics;
 * most carry the campaign id, package name, the impression count from CrossPromoSettings and a 0/1
 * rewarded flag. The instance keeps mutable state: a once-per-session flag for non-rewarded
 * requests, cleared by session-start events, and a click timestamp that pairs logCrossPromoClick
 * with a later logCrossPromoMissClickIfAble call. Calls must therefore go in that order, click
 * first and then the miss-click check, for a miss-click to be detected.
 */
package com.lorrafen.crosspromo.analytics

import android.os.SystemClock

import com.lorrafen.analytics.Analytics
import com.lorrafen.analytics.event.Event
import com.lorrafen.crosspromo.cache.error.CacheException
import com.lorrafen.crosspromo.model.CacheableCampaign
import com.lorrafen.crosspromo.model.Campaign
import com.lorrafen.crosspromo.settings.CrossPromoSettings
import com.lorrafen.lifecycle.session.SessionState
import com.lorrafen.lifecycle.session.SessionTracker

/**
 * Window in elapsed-realtime milliseconds; a miss-click check made less than this long after the
 * click counts as a miss-click.
 */
private const val AD_MISCLICK_TIMEOUT_MS = 2000L // 2 seconds

internal class CrossPromoLoggerImpl(
    private val settings: CrossPromoSettings,
    private val analytics: Analytics,
    sessionTracker: SessionTracker
) : CrossPromoLogger {

    /**
     * Set by the first non-rewarded request in a session and cleared again by the session-start
     * subscription in init, so the next session reports afresh.
     */
    private var isEventSentOnThisSession: Boolean = false
    private var clickTimestamp: Long = 0L
    /**
     * True only between logCrossPromoClick and the next logCrossPromoMissClickIfAble; while false
     * the miss-click check sends nothing.
     */
    private var isClickHandlingInProgress = false

    init {
        // Reset the 'requested' event flag when a session emits state 101.
        sessionTracker.asObservable()
            .flatMap { it.asObservable() }
            .filter { it == SessionState.STARTED }
            .doOnNext {
                isEventSentOnThisSession = false
            }
            .subscribe()
    }

    override fun logCrossPromoRequested(rewarded: Boolean) {
        // Only non-rewarded requests are deduplicated: two non-rewarded calls in one session send
        // one event, while two rewarded calls send two and leave the flag untouched.
        if (!rewarded) {
            if (isEventSentOnThisSession) {
                return
            }
            isEventSentOnThisSession = true
        }

        Event.Builder(CrossPromoEvent.ad_crosspromo_requested.name)
            .set(CrossPromoEventParam.rewarded, if (rewarded) 1 else 0)
            .build()
            .send(analytics)
    }

    override fun logCrossPromoShow(campaign: Campaign) {
        Event.Builder(CrossPromoEvent.ad_crosspromo_show.name)
            .set(CrossPromoEventParam.id, campaign.id)
            .set(CrossPromoEventParam.app, campaign.appPackageName)
            .set(CrossPromoEventParam.count, settings.getImpressions(campaign.id).toString())
            .set(CrossPromoEventParam.rewarded, if (campaign.isRewarded) 1 else 0)
            .build()
            .send(analytics)
    }

    override fun logCrossPromoClick(campaign: Campaign) {
        isClickHandlingInProgress = true
        // Elapsed realtime at the click, the reference point for the miss-click window.
        clickTimestamp = realtime()

        Event.Builder(CrossPromoEvent.ad_crosspromo_click.name)
            .set(CrossPromoEventParam.id, campaign.id)
            .set(CrossPromoEventParam.app, campaign.appPackageName)
            .set(CrossPromoEventParam.count, settings.getImpressions(campaign.id).toString())
            .set(CrossPromoEventParam.rewarded, if (campaign.isRewarded) 1 else 0)
            .build()
            .send(analytics)
    }

    override fun logCrossPromoClose(campaign: Campaign) {
        Event.Builder(CrossPromoEvent.ad_crosspromo_close.name)
            .set(CrossPromoEventParam.id, campaign.id)
            .set(CrossPromoEventParam.app, campaign.appPackageName)
            .set(CrossPromoEventParam.count, settings.getImpressions(campaign.id).toString())
            .set(CrossPromoEventParam.rewarded, if (campaign.isRewarded) 1 else 0)
            .build()
            .send(analytics)
    }

    override fun logCrossPromoMissClickIfAble(campaign: Campaign) {
        if (!isClickHandlingInProgress) return

        // Worked example: click at 10,000 ms realtime and check at 11,500 gives 1,500 < 2,000, so
        // a miss-click is sent; a check at 12,000 gives exactly 2,000 and sends nothing.
        if (realtimeDelta(clickTimestamp) < AD_MISCLICK_TIMEOUT_MS) {
            Event.Builder(CrossPromoEvent.ad_crosspromo_missclick.name)
                .set(CrossPromoEventParam.id, campaign.id)
                .set(CrossPromoEventParam.app, campaign.appPackageName)
                .set(CrossPromoEventParam.count, settings.getImpressions(campaign.id).toString())
                .set(CrossPromoEventParam.rewarded, if (campaign.isRewarded) 1 else 0)
                .build()
                .send(analytics)
        }
        // Reset whether or not the event fired, so each click yields at most one miss-click check;
        // a repeated call returns at the first guard.
        resetMissClick()
    }

    override fun logCrossPromoTrackStatus(campaign: Campaign, statusCode: Int, errorCode: Int) {
        Event.Builder(CrossPromoEvent.ad_crosspromo_trackStatus.name)
            .set(CrossPromoEventParam.id, campaign.id)
            .set(CrossPromoEventParam.app, campaign.appPackageName)
            .set(CrossPromoEventParam.count, settings.getImpressions(campaign.id).toString())
            .set(CrossPromoEventParam.statusCode, statusCode.toString())
            .set(CrossPromoEventParam.errorCode, errorCode.toString())
            .set(CrossPromoEventParam.rewarded, if (campaign.isRewarded) 1 else 0)
            .build()
            .send(analytics)
    }

    /**
     * Unlike the other campaign events this one carries the stored error count and no app or
     * impression count; errors that are not CacheException report errorCode 0.
     */
    override fun logCrossPromoCacheErrorThreshold(campaign: CacheableCampaign, error: Throwable) {
        Event.Builder(CrossPromoEvent.ad_crosspromo_cache_error_threshold.name)
            .set(CrossPromoEventParam.id, campaign.id)
            .set(CrossPromoEventParam.errorCount, settings.getErrorCount(campaign.id))
            .set(
                CrossPromoEventParam.errorCode,
                if (error is CacheException) error.errorCode else 0
            )
            .set(CrossPromoEventParam.rewarded, if (campaign.isRewarded) 1 else 0)
            .build()
            .send(analytics)
    }

    private fun resetMissClick() {
        clickTimestamp = 0L
        isClickHandlingInProgress = false
    }

    private fun realtimeDelta(point: Long): Long {
        return realtime() - point
    }

    /**
     * elapsedRealtime is monotonic since boot, so wall-clock changes cannot skew the miss-click
     * delta.
     */
    private fun realtime(): Long {
        return SystemClock.elapsedRealtime()
    }
}
