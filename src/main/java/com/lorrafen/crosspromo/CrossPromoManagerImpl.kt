/*
 * Drives cross-promo display: it gates a show request, picks a campaign, launches
 * CrossPromoActivity, then turns the activity's impression, click, close and reward callbacks into
 * logging, tracking and CrossPromoCallback codes. Each code goes to one of two PublishSubjects
 * chosen by campaign.isRewarded. Subscriptions made in init log a possible miss click whenever the
 * app returns to the foreground and finish a leftover CrossPromoActivity when a session stops.
 * currentCampaign is the mutable state that show writes and the foreground listener reads.
 * Cache-state queries are forwarded to the cache manager.
 */
package com.lorrafen.crosspromo

import android.app.Activity
import com.lorrafen.crosspromo.analytics.CrossPromoLogger
import com.lorrafen.crosspromo.analytics.CrossPromoTracker
import com.lorrafen.crosspromo.cache.CacheManagerPresentationApi
import com.lorrafen.crosspromo.cache.CrossPromoCacheManager
import com.lorrafen.crosspromo.cache.state.model.CampaignCacheState
import com.lorrafen.crosspromo.log.CrossPromoLog
import com.lorrafen.crosspromo.model.CacheableCampaign
import com.lorrafen.crosspromo.model.Campaign
import com.lorrafen.crosspromo.provider.CampaignProviderManager
import com.lorrafen.crosspromo.ui.CrossPromoActivity
import com.lorrafen.extensions.isActivityDead
import com.lorrafen.extensions.openLink
import com.lorrafen.lifecycle.activity.ActivityTracker
import com.lorrafen.lifecycle.app.ApplicationState
import com.lorrafen.lifecycle.app.ApplicationTracker
import com.lorrafen.lifecycle.session.SessionState
import com.lorrafen.lifecycle.session.SessionTracker
import com.lorrafen.web.ConnectionManager
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

internal class CrossPromoManagerImpl(
    private val tracker: CrossPromoTracker,
    private val logger: CrossPromoLogger,
    applicationTracker: ApplicationTracker,
    sessionTracker: SessionTracker,
    private val activityTracker: ActivityTracker,
    private val connectionManager: ConnectionManager,
    private val campaignProviderManager: CampaignProviderManager,
    private val cacheManager: CrossPromoCacheManager
) : CrossPromoManager, CacheManagerPresentationApi {

    /**
     * PublishSubject replays nothing, so a subscriber attached after an event never sees it.
     */
    private val stateSubject: PublishSubject<Int> = PublishSubject.create()
    private val rewardedStateSubject: PublishSubject<Int> = PublishSubject.create()

    // Last campaign picked for show, used to log miss clicks.
    private var currentCampaign: Campaign? = null

    init {
        // On each FOREGROUND event the last campaign chosen by show goes to the logger's
        // miss-click check; it is only replaced by the next show, so it stays the candidate on
        // later returns too.
        applicationTracker.asObservable()
            .filter { it == ApplicationState.FOREGROUND }
            .doOnNext { currentCampaign?.let { campaign -> logger.logCrossPromoMissClickIfAble(campaign) } }
            .subscribe()
        // flatMap follows each emitted session's own state stream, so a STOPPED state from any
        // session finishes a CrossPromoActivity still in the foreground.
        sessionTracker.asObservable().flatMap { it.asObservable() }
            .filter { it == SessionState.STOPPED }
            .doOnNext { hideOldCrossPromoIfShowing() }
            .subscribe()
    }

    override fun show(activity: Activity, isRewarded: Boolean): Boolean {
        // Logged before the checks, so refused requests are recorded as well.
        logger.logCrossPromoRequested(isRewarded)
        if (!canShow(activity)) {
            return false
        }
        // Assigned even when the provider returns null, which clears the miss-click candidate; for
        // example, no campaign available gives null, nothing is launched and show returns false.
        currentCampaign = campaignProviderManager.getCampaignToShow(isRewarded)
        return currentCampaign?.let {
            CrossPromoLog.v("Preparing cross promo show")
            CrossPromoActivity.launch(activity, it)
            // Marked shown right after the launch is issued; true here means the launch was
            // requested, while the actual display is reported later through onImpression.
            campaignProviderManager.markCampaignShown(it)
            true
        } ?: false
    }

    override fun isRewardedReadyToShow(): Boolean = campaignProviderManager.isRewardedReadyToShow()

    override fun onImpression(campaign: Campaign) {
        CrossPromoLog.d("onImpression")
        campaignProviderManager.markCampaignImpression(campaign)
        logger.logCrossPromoShow(campaign)
        tracker.trackImpression(campaign)
        val state = CrossPromoCallback.SHOWN
        if (campaign.isRewarded) {
            rewardedStateSubject.onNext(state)
        } else {
            stateSubject.onNext(state)
        }
    }

    /**
     * Nothing is tracked until the returned Completable is subscribed; on success the URL from
     * trackClick is opened, and an error is logged but still passed on to the subscriber.
     */
    override fun onClick(campaign: Campaign): Completable {
        CrossPromoLog.d("onClick")
        logger.logCrossPromoClick(campaign)

        return tracker.trackClick(campaign)
            .doOnSuccess { openLink(it) }
            .doOnError { CrossPromoLog.e("Error on click tracking", it) }
            .ignoreElement()
    }

    override fun onClose(campaign: Campaign) {
        CrossPromoLog.d("onClose")
        logger.logCrossPromoClose(campaign)

        val state = CrossPromoCallback.CLOSED
        if (campaign.isRewarded) {
            rewardedStateSubject.onNext(state)
        } else {
            stateSubject.onNext(state)
        }
    }

    override fun onReward(campaign: Campaign) {
        CrossPromoLog.d("onReward")
        // Non-rewarded campaigns emit nothing here; only an error is logged.
        if (campaign.isRewarded) {
            rewardedStateSubject.onNext(CrossPromoCallback.REWARD)
        } else {
            CrossPromoLog.e("Can't reward not rewarded campaign")
        }
    }

    override fun asStateObservable(): Observable<Int> = stateSubject

    override fun asRewardedStateObservable(): Observable<Int> = rewardedStateSubject

    private fun openLink(url: String) {
        CrossPromoLog.v("Tracking link $url")
        // With no resumed activity the safe call skips opening, so the link is dropped without
        // error.
        activityTracker.resumedActivity?.openLink(url)
    }

    private fun canShow(activity: Activity): Boolean {
        // Checks run in order (network, dead activity, already showing) and the first failing one
        // returns false after its log line.
        return when {
            !connectionManager.isNetworkAvailable -> {
                CrossPromoLog.i("Network not available. Ignore show")
                false
            }

            activity.isActivityDead() -> {
                CrossPromoLog.i("Activity is dead. Ignore show")
                false
            }

            isCrossPromoShowing() -> {
                CrossPromoLog.i("Already showing. Ignore show")
                false
            }

            else -> true
        }
    }

    private fun hideOldCrossPromoIfShowing() {
        (activityTracker.foregroundActivity as? CrossPromoActivity)?.finish()
    }

    private fun isCrossPromoShowing(): Boolean = activityTracker.foregroundActivity is CrossPromoActivity

    /**
     * Delegates unchanged to the cache manager; a null result means no valid cache state.
     */
    override fun getCampaignCacheStateIfValid(campaign: CacheableCampaign): CampaignCacheState? =
        cacheManager.getCampaignCacheStateIfValid(campaign)
}
