/*
 * Finds out whether GDPR applies. When the network is up it asks a request manager, and a timer
 * races that request; whichever answers first completes the SingleSubject that detect() returns.
 * Without a network, or on a request error, the answer is the stored state, with UNKNOWN turned
 * into APPLIES. Every answer goes through onSuccess. A request answer that arrives after the timer
 * has fired is still passed to the base class but only logged, not emitted. Each detect() call
 * replaces the shared fields mTimeoutDisposable and mDetectorSubject.
 */
package com.lorrafen.consent.detector;

import androidx.annotation.NonNull;

import com.lorrafen.consent.analytics.ConsentLogger;
import com.lorrafen.consent.log.ConsentLog;
import com.lorrafen.consent.state.GDPRState;
import com.lorrafen.consent.utils.ConsentUtils;
import com.lorrafen.consent.web.ConsentRequestManager;
import com.lorrafen.web.ConnectionManager;
import com.f2prateek.rx.preferences2.Preference;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.SingleSubject;

import java.util.concurrent.TimeUnit;

public class ConsentRegionDetector extends Detector<Integer> {
    /**
     * Handle of the timer racing the current request. Null means no timer is running for this
     * answer.
     */
    private Disposable mTimeoutDisposable;
    /**
     * Completed by the first answer for the current detect() call and returned to its caller.
     */
    private SingleSubject<Integer> mDetectorSubject;
    @NonNull
    private final ConsentRequestManager mRequestManager;
    @NonNull
    private final ConnectionManager mConnectionManager;
    @NonNull
    private final ConsentLogger mLogger;


    public ConsentRegionDetector(@NonNull ConsentRequestManager requestManager,
                                 @NonNull ConnectionManager connectionManager,
                                 @NonNull ConsentLogger logger,
                                 @NonNull Preference<Integer> targetPref,
                                 @NonNull Preference<Boolean> timeoutPref) {
        super(targetPref, timeoutPref);
        mRequestManager = requestManager;
        mConnectionManager = connectionManager;
        mLogger = logger;
    }


    @Override
    public Single<Integer> detect() {
        // The subject must exist before subscribe() below, because on the no-network path
        // onSuccess runs synchronously during that call.
        mDetectorSubject = SingleSubject.create();

        // The network state is read once, when detect() is called, because Single.just takes an
        // already computed value.
        Single.just(mConnectionManager.isNetworkAvailable())
                .flatMap(hasConnection -> {
                    if (hasConnection) {
                        return sendRequest();
                    } else {
                        ConsentLog.v("No connection");
                        // No timer runs for this answer, so onSuccess emits it directly.
                        mTimeoutDisposable = null;
                        return Single.just(onErrorValue());
                    }
                })
                .doOnSuccess(value -> ConsentLog.v("GDPRState update: %s", ConsentUtils.gdprStateToString(value)))
                .doOnError(error -> ConsentLog.e("Error on GDPRApplies check", error))
                .onErrorReturnItem(onErrorValue())
                .doOnSuccess(this::onSuccess)
                .doOnSubscribe(disposable -> ConsentLog.v("Start GDPR Applies check"))
                .subscribe();

        return mDetectorSubject;
    }

    @Override
    protected void onSuccess(@NonNull Integer value) {
        // Read before super.onSuccess so the comparison uses the preference as it was before this
        // update. An unset preference never counts as a change.
        final boolean appliesChanged = mTargetPref.isSet() && (mTargetPref.get().compareTo(value) != 0);

        super.onSuccess(value);
        if (appliesChanged) {
            mLogger.logAppliesChanged();
        }
        // Three cases. With no timer, the value is emitted directly. With a live timer, the
        // request won the race, so the timer is cancelled and the value emitted. With a disposed
        // timer, the timer path already emitted, so only a log line is written.
        if (mTimeoutDisposable != null) {
            if (mTimeoutDisposable.isDisposed()) {
                ConsentLog.d("GDPRState updated after timeout with value %s", ConsentUtils.gdprStateToString(value));
            } else {
                mTimeoutDisposable.dispose();
                mDetectorSubject.onSuccess(value);
            }
        } else {
            mDetectorSubject.onSuccess(value);
        }
    }

    @Override
    protected Integer onErrorValue() {
        // For example, stored UNKNOWN gives APPLIES, and stored NOT_APPLIES stays NOT_APPLIES.
        return mTargetPref.get() == GDPRState.UNKNOWN ? GDPRState.APPLIES : mTargetPref.get();
    }

    private Single<Integer> sendRequest() {
        // Cancels a timer left from an earlier detect() call so it cannot fire into this round.
        if (mTimeoutDisposable != null) {
            mTimeoutDisposable.dispose();
        }
        // After getTimeout() seconds the fallback is fed through onSuccess. There the timer is
        // still live, so it is disposed and the fallback is emitted.
        mTimeoutDisposable = Completable.timer(getTimeout(), TimeUnit.SECONDS)
                .doOnComplete(() -> ConsentLog.v("GDPRState update timeout"))
                .doOnComplete(() -> onSuccess(onErrorValue()))
                .doOnDispose(() -> ConsentLog.v("Timeout timer disposed"))
                .subscribe();

        return mRequestManager.sendGDPRApplies()
                .map(gdprApplies -> gdprApplies ? GDPRState.APPLIES : GDPRState.NOT_APPLIES);
    }
}
