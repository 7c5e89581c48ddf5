/*
 * Turns the personal info manager's consent status into an observable. Each subscriber first gets
 * the current status and then every status change the manager reports. Disposing the subscription
 * unregisters the change listener.
 */
package com.lorrafen.ads.mopub;

import androidx.annotation.NonNull;

import com.mopub.common.privacy.ConsentStatus;
import com.mopub.common.privacy.ConsentStatusChangeListener;
import com.mopub.common.privacy.PersonalInfoManager;

import io.reactivex.Emitter;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Cancellable;

public class MoPubConsentObservable implements ObservableOnSubscribe<ConsentStatus>, Cancellable,
        ConsentStatusChangeListener {

    private PersonalInfoManager mManager;
    /**
     * Set on every subscribe call, so change events go to the emitter of the latest subscription
     * made on this instance.
     */
    private Emitter<ConsentStatus> mEmitter;

    public static Observable<ConsentStatus> create(@NonNull final PersonalInfoManager manager) {
        return Observable.create(new MoPubConsentObservable(manager));
    }

    private MoPubConsentObservable(@NonNull final PersonalInfoManager manager) {
        mManager = manager;
    }

    @Override
    public void subscribe(ObservableEmitter<ConsentStatus> emitter) {
        mEmitter = emitter;
        // The current status is emitted before the listener is registered, so a subscriber gets a
        // value at once even if consent never changes.
        mEmitter.onNext(mManager.getPersonalInfoConsentStatus());
        mManager.subscribeConsentStatusChangeListener(this);
        // Registering this as the cancellable makes disposal call cancel, which removes the change
        // listener from the manager.
        emitter.setCancellable(this);
    }

    @Override
    public void cancel() {
        mManager.unsubscribeConsentStatusChangeListener(this);
    }

    @Override
    public void onConsentStateChange(@NonNull ConsentStatus oldConsentStatus,
                                     @NonNull ConsentStatus newConsentStatus,
                                     boolean canCollectPersonalInformation) {
        mEmitter.onNext(newConsentStatus);
    }
}
