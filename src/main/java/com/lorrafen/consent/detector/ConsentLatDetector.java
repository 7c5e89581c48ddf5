/*
 * Reads the device's limit-ad-tracking flag from the advertising info, stopping after the timeout
 * (in seconds) that the base class supplies. Any error or timeout is logged and replaced by a
 * fallback value, so the returned Single never fails. detect() adds logging around get() and
 * passes each value to the inherited onSuccess.
 */
package com.lorrafen.consent.detector;

import androidx.annotation.NonNull;

import com.lorrafen.consent.analytics.ConsentLogger;
import com.lorrafen.consent.log.ConsentLog;
import com.lorrafen.web.identification.Identification;
import com.f2prateek.rx.preferences2.Preference;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import io.reactivex.Single;

import java.util.concurrent.TimeUnit;

public class ConsentLatDetector extends Detector<Boolean> {

    @NonNull
    private final Identification mIdentification;
    @NonNull
    private final ConsentLogger mLogger;


    public ConsentLatDetector(@NonNull Identification identification,
                       @NonNull Preference<Boolean> targetPref,
                       @NonNull Preference<Boolean> timeoutPref,
                       @NonNull ConsentLogger logger) {
        super(targetPref, timeoutPref);
        this.mIdentification = identification;
        this.mLogger = logger;
    }

    @NonNull
    public Single<Boolean> get() {
        // The timeout sits after the map, so a slow ad-info lookup ends in a TimeoutException.
        // That exception is logged by doOnError and then replaced like any other error.
        // onErrorValue() is evaluated when get() is called, not when the error happens, so the
        // fallback reflects the preference at call time.
        return mIdentification.getAdInfoActual()
                .map(AdvertisingIdClient.Info::isLimitAdTrackingEnabled)
                .timeout(getTimeout(), TimeUnit.SECONDS)
                .doOnError(error -> ConsentLog.e("Error on LimitAdTracking detection", error))
                .onErrorReturnItem(onErrorValue());
    }

    @Override
    public Single<Boolean> detect() {
        // Debug logging runs first, then the inherited onSuccess. doOnSubscribe logs the start of
        // the check only once a caller subscribes.
        return get()
                .doOnSuccess(value -> ConsentLog.d("LimitAdTracking update: %s", value))
                .doOnSuccess(this::onSuccess)
                .doOnSubscribe(disposable -> ConsentLog.v("Start LimitAdTracking check"));
    }

    @Override
    protected Boolean onErrorValue() {
        // Without a stored value the fallback is false, meaning limit-ad-tracking is treated as
        // off. Otherwise the last stored answer is reused.
        return mTargetPref.isSet() ? mTargetPref.get() : Boolean.FALSE;
    }
}
