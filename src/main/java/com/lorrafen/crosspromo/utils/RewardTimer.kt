/*
 * Counts a reward delay that advances only while a fragment of the given class is resumed and the
 * web page state is FINISHED. Losing either condition pauses the count, and regaining both resumes
 * it for the remaining seconds. elapsedTime carries progress across pauses. When a run of ticks
 * reaches its delay, the subject from asRewardCompletable completes. onDestroy disposes both
 * subscriptions.
 */
package com.lorrafen.crosspromo.utils

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.lorrafen.crosspromo.log.CrossPromoLog
import com.lorrafen.crosspromo.ui.BaseWebViewDialog
import com.lorrafen.lifecycle.Lifecycle
import com.lorrafen.lifecycle.fragment.FragmentState
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.subjects.CompletableSubject
import java.util.concurrent.TimeUnit

/**
 * Total reward delay, in seconds.
 */
private const val DEFAULT_REWARD_TIMEOUT = 5
private const val TIMER_TICK_PERIOD = 1L

internal class RewardTimer(
    activity: FragmentActivity,
    webViewStateObservable: Observable<Int>,
    clazz: Class<*>
) {

    /**
     * A CompletableSubject keeps its completion, so subscribers that arrive after the reward still
     * complete at once.
     */
    private val rewardCompletable = CompletableSubject.create()
    private var timerDisposable: Disposable? = null
    /**
     * Seconds counted so far over all timer runs, read by combineLatest to work out the time left.
     */
    private var elapsedTime: Long = 0

    /**
     * combineLatest emits only once both sources have emitted, and again on every change of
     * either. It emits the seconds left when the fragment is resumed and the page has finished (e.g.
     * elapsedTime 2 gives 3), and 0 otherwise.
     */
    private val createDisposable =
        Observable.combineLatest(
            Lifecycle.asFragmentObservable(activity).filter { clazz.isInstance(it.second) },
            webViewStateObservable,
            BiFunction<Pair<Int, Fragment>, Int, Int> { fragmentStatePair, webViewState ->
                // fragment resumed and page finished
                return@BiFunction if (fragmentStatePair.first == FragmentState.RESUMED
                    && webViewState == BaseWebViewDialog.WebViewPageState.FINISHED
                ) {
                    (DEFAULT_REWARD_TIMEOUT - elapsedTime).toInt()
                } else {
                    0
                }
            })
            .doOnNext {
                // Once elapsedTime reaches the full timeout, the remaining time is 0, so this
                // branch no longer starts a timer.
                if (it > 0) {
                    startRewardTimer(it.toLong())
                } else {
                    // A 0 means a condition was lost, so any running timer is stopped and
                    // elapsedTime keeps its count.
                    timerDisposable?.also {
                        if (!it.isDisposed) {
                            CrossPromoLog.v("Pause reward timer")
                            it.dispose()
                        }
                    }
                }
            }
            .subscribe()

    private fun startRewardTimer(delay: Long) {
        CrossPromoLog.v("Starting reward timer for $delay seconds")
        // Ticks of this run add to the seconds of the runs before a pause.
        val elapsedBefore = elapsedTime

        /** Timer start */
        timerDisposable = Observable
            .interval(
                TIMER_TICK_PERIOD,
                TIMER_TICK_PERIOD,
                TimeUnit.SECONDS,
                AndroidSchedulers.mainThread()
            )
            .map { it + 1 }
            .doOnNext {
                // For example, with 2 seconds before a pause and a resumed delay of 3, tick 1 sets
                // elapsedTime to 3.
                elapsedTime = elapsedBefore + it
                CrossPromoLog.v("Tick $it")
            }
            .take(delay)
            .doOnComplete {
                // Reached only when the run finishes without being disposed first.
                rewardCompletable.onComplete()
            }
            .subscribe()
    }

    fun asRewardCompletable(): Completable = rewardCompletable

    fun onDestroy() {
        // Disposing does not complete rewardCompletable.
        createDisposable.dispose()
        timerDisposable?.dispose()
    }


}
