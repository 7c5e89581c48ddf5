/*
 * Decides whether to show the rate prompt and, when it does, launches RateActivity over the
 * currently resumed activity. Persistent counters and the disabled flag live in RateSettings. The
 * rules come from a RateConfig that starts as NullRateConfig and is replaced each time the Config
 * observable emits. Each showDialog call checks the config and the disabled flag, increments
 * rateCount, and asks settings whether to show; a shown prompt is counted, logged to analytics,
 * and may disable further prompts. showDialogInternal builds the actual RateDialog, and events
 * reach subscribers through one shared subject.
 */
package com.lorrafen.rate

import android.app.Activity
import android.content.Context

import com.lorrafen.config.Config
import com.lorrafen.extensions.launchActivity
import com.lorrafen.lifecycle.Lifecycle
import com.lorrafen.rate.analytics.RateEvent
import com.lorrafen.rate.analytics.RateLogger
import com.lorrafen.rate.config.NullRateConfig
import com.lorrafen.rate.config.RateConfig
import com.lorrafen.rate.config.RateConfigAdapter
import com.lorrafen.rate.config.RateConfigImpl
import com.lorrafen.rate.log.RateLog
import com.lorrafen.rate.settings.RateSettings
import com.lorrafen.rate.settings.RateSettingsImpl
import com.lorrafen.rate.ui.RateActivity
import com.lorrafen.rate.ui.RateDialog
import com.lorrafen.rate.ui.RateDialogListenerImpl
import com.lorrafen.utils.ModuleHolder

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.TimeUnit

import kotlin.jvm.JvmStatic

/**
 * The constructor is private; instances come through the companion's init.
 */
class RateManager private constructor(context: Context) : RateApi {

    /**
     * The application context is used, so no activity context is held here.
     */
    private val settings: RateSettings = RateSettingsImpl(context.applicationContext)
    /**
     * The field is written on a computation thread by the config subscription and read by
     * showDialog on the caller's thread.
     */
    @Volatile
    private var config: RateConfig = NullRateConfig()

    /**
     * A PublishSubject does not replay, so subscribers receive only events emitted after they
     * subscribe.
     */
    private val callbackSubject: PublishSubject<Int> = PublishSubject.create<Int>()
    private val logger = RateLogger(settings)

    init {
        Config.getInstance().asConfigObservable(RateConfigImpl::class.java, RateConfigAdapter())
            .subscribeOn(Schedulers.computation())
            .doOnNext(::updateRateConfig)
            .subscribe()

        RateLog.d("Rate module is initialized")
    }

    private fun updateRateConfig(newRateConfig: RateConfig) {
        config = newRateConfig
        RateLog.v("Rate config updated $config")
    }

    /**
     * A disabled config returns before any counting. rateCount is incremented before
     * needToShowRateDialog, so that check sees the new value, for example 2 becomes 3. The
     * increment also stays when no activity is resumed.
     */
    override fun showDialog(): Boolean {
        if (!config.isEnabled) {
            RateLog.v("Unable to create rate dialog: disabled in config")
            return false
        }

        if (settings.isRateDisabled) {
            RateLog.v("Unable to create rate dialog: functionality completed")
            return false
        }

        settings.rateCount += 1

        return if (settings.needToShowRateDialog(config)) {
            showRateDialogActivity()
        } else {
            RateLog.d("Rate dialog was skipped, rateCount = ${settings.rateCount}")
            false
        }
    }

    @Deprecated(message = "will be removed in next release")
    override fun showDialog(delay: Long): Boolean {
        if (!config.isEnabled) {
            RateLog.v("Unable to create rate dialog: disabled in config")
            return false
        }

        if (settings.isRateDisabled) {
            RateLog.v("Unable to create rate dialog: functionality completed")
            return false
        }

        settings.rateCount += 1

        return if (settings.needToShowRateDialog(config)) {
            Observable.timer(delay, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext {
                    showRateDialogActivity()
                }.subscribe()
            true
        } else {
            RateLog.d("Rate dialog was skipped, rateCount = ${settings.rateCount}")
            false
        }
    }

    /**
     * The subject itself is returned, typed as Observable.
     */
    override fun asObservable(): Observable<Int> {
        return callbackSubject
    }

    private fun showRateDialogActivity(): Boolean {
        val activity = Lifecycle.asActivityTracker().resumedActivity
        // Without a resumed activity, nothing is counted, logged or emitted.
        if (activity == null) {
            RateLog.v("Unable to create rate dialog: resumed activity is null")
            return false
        }

        settings.rateViewCount += 1
        logger.logRateEvent(RateEvent.rate_popup_shown, config.version.toString())
        RateLog.d("Rate dialog was shown")

        // With a limit of 3, the third shown prompt makes rateViewCount 3, which sets the disabled
        // flag. That prompt is still launched, and later showDialog calls return false.
        if (settings.rateViewCount >= config.limit) {
            settings.isRateDisabled = true
            RateLog.v("Rate functionality disabled: limit reached")
        }

        activity.launchActivity<RateActivity>()
        // STATE_SHOWN is emitted synchronously right after the launch request.
        callbackSubject.onNext(RateCallback.STATE_SHOWN)
        return true
    }

    /**
     * The config field is read twice here. The listener gets the same settings, logger and
     * callback subject this manager uses.
     */
    internal fun showDialogInternal(activity: Activity) {
        RateDialog.create(
            activity,
            config,
            RateDialogListenerImpl(
                settings,
                logger,
                callbackSubject,
                config.version.toString()
            )
        ).show()
    }

    companion object : ModuleHolder<RateManager, Context>(::RateManager) {
        @JvmStatic
        override fun init(arg: Context): RateManager {
            return super.init(arg)
        }

        @JvmStatic
        override fun getInstance(): RateManager {
            return super.getInstance()
        }
    }
}
