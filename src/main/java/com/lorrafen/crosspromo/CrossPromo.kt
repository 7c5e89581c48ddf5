/*
 * Builds the cross-promo module's object graph once from an Android Context and exposes the public
 * API by passing each call to the internal manager. One settings object, one ConnectionManager and
 * one request manager are created and shared. Settings feed the logger and the cache error
 * manager, the cache and config managers feed the campaign provider, and all of these plus the
 * lifecycle trackers are handed to CrossPromoManagerImpl. The companion hands the constructor
 * reference to ModuleHolder, which builds the instance from the Context given to init.
 */
package com.lorrafen.crosspromo

import android.app.Activity
import android.content.Context
import com.lorrafen.analytics.Analytics
import com.lorrafen.config.Config
import com.lorrafen.crosspromo.analytics.CrossPromoLoggerImpl
import com.lorrafen.crosspromo.analytics.CrossPromoTracker
import com.lorrafen.crosspromo.cache.CrossPromoCacheManagerImpl
import com.lorrafen.crosspromo.cache.error.CacheErrorManagerImpl
import com.lorrafen.crosspromo.config.CrossPromoConfigManagerImpl
import com.lorrafen.crosspromo.provider.CampaignProviderManagerImpl
import com.lorrafen.crosspromo.settings.CrossPromoSettingsImpl
import com.lorrafen.crosspromo.web.CrossPromoRequestManager
import com.lorrafen.lifecycle.Lifecycle
import com.lorrafen.utils.ModuleHolder
import com.lorrafen.web.ConnectionManager
import com.lorrafen.web.identification.Identification
import io.reactivex.Observable
import kotlin.jvm.JvmStatic

class CrossPromo(context: Context) : CrossPromoApi {

    /**
     * The constructor reference lets ModuleHolder create CrossPromo from the Context passed to
     * init; how repeated init calls behave is left to ModuleHolder.
     */
    companion object : ModuleHolder<CrossPromo, Context>(::CrossPromo) {

        @JvmStatic
        override fun init(arg: Context): CrossPromo = super.init(arg)

        @JvmStatic
        override fun getInstance(): CrossPromo = super.getInstance()
    }

    /**
     * Internal, so other module code can reach the manager while apps see only the CrossPromoApi
     * methods below.
     */
    internal val crossPromoManager: CrossPromoManager

    init {
        // The same settings instance goes to the logger, the error manager and the provider
        // manager, so all three read and write one object.
        val settings = CrossPromoSettingsImpl(context)
        val logger = CrossPromoLoggerImpl(settings, Analytics.getInstance(), Lifecycle.asSessionTracker())
        val connectionManager = ConnectionManager.getInstance(context)
        val requestManager = CrossPromoRequestManager(context, connectionManager)
        // This one object fills two roles: it is the cache manager's cacheErrorHandler and the
        // provider manager's cacheErrorCountSkipManager, so whatever it gathers during caching is
        // visible when campaigns are provided.
        val errorManager = CacheErrorManagerImpl(
            settings = settings,
            logger = logger
        )
        val cacheManager = CrossPromoCacheManagerImpl(
            requestManager = requestManager,
            context = context,
            cacheErrorHandler = errorManager,
            connectionManager = connectionManager
        )
        val configManager = CrossPromoConfigManagerImpl(configModule = Config.getInstance())
        val providerManager = CampaignProviderManagerImpl(
            context = context,
            configManager = configManager,
            cacheManager = cacheManager,
            settings = settings,
            sessionTracker = Lifecycle.asSessionTracker(),
            cacheErrorCountSkipManager = errorManager
        )
        // The logger and requestManager built above are shared by the tracker and the manager
        // rather than recreated, and the session tracker is fetched from Lifecycle again for each
        // consumer.
        crossPromoManager = CrossPromoManagerImpl(
            tracker = CrossPromoTracker(
                logger = logger,
                googleAdIdObservable = Identification.getInstance().googleAdId,
                requestManager = requestManager
            ),
            logger = logger,
            applicationTracker = Lifecycle.asApplicationTracker(),
            sessionTracker = Lifecycle.asSessionTracker(),
            activityTracker = Lifecycle.asActivityTracker(),
            connectionManager = connectionManager,
            campaignProviderManager = providerManager,
            cacheManager = cacheManager
        )
    }

    override fun isRewardedReadyToShow(): Boolean = crossPromoManager.isRewardedReadyToShow()

    /**
     * Both streams carry CrossPromoCallback codes; which stream gets an event depends on the
     * campaign's isRewarded flag, and REWARD only ever appears on the rewarded stream.
     */
    override fun asCrossPromoObservable(): Observable<Int> = crossPromoManager.asStateObservable()
    override fun asCrossPromoRewardedObservable(): Observable<Int> = crossPromoManager.asRewardedStateObservable()

    /**
     * show and showRewarded differ only in the isRewarded flag; false means the manager refused
     * the request or found no campaign.
     */
    override fun show(activity: Activity): Boolean = crossPromoManager.show(activity, isRewarded = false)

    override fun showRewarded(activity: Activity): Boolean = crossPromoManager.show(activity, isRewarded = true)


}
