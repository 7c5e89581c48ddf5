package com.lorrafen.ads.interstitial.utils;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import com.lorrafen.PublicApi;
import com.lorrafen.ads.interstitial.InterstitialCallback;
import com.lorrafen.ads.interstitial.InterstitialController;

import io.reactivex.Observable;
import io.reactivex.subjects.UnicastSubject;

/**
 * Class needed to execute some action after interstitial is shown.
 * You should provide unique string tag for each action.
 */
@PublicApi
public class InterstitialActionTracker {

    /**
     * One subject per tag. A UnicastSubject buffers values until its single observer subscribes
     * and accepts only one observer.
     */
    @NonNull private final ArrayMap<String, UnicastSubject<Bundle>> mPublishMap;
    @NonNull private final InterstitialController mAdController;

    public InterstitialActionTracker(@NonNull InterstitialController interstitialController) {
        mAdController = interstitialController;
        mPublishMap = new ArrayMap<>();
    }

    /**
     * Returns false and records nothing when the controller does not show the ad. Otherwise the
     * extras reach the tag's subject only after the controller emits state 5 and the inner stream
     * completes; null extras arrive as an empty Bundle, since the stream carries no null. An error
     * ends the stream without delivering them.
     */
    public boolean showInterstitial(@NonNull String placement, @NonNull String tag, @Nullable Bundle extras) {
        if (mAdController.showInterstitial(placement)) {
            mAdController.asInterstitialObservable()
                    .takeUntil(state -> state == InterstitialCallback.STATE_CLOSED)
                    .doOnComplete(() -> getSubject(tag).onNext(extras != null ? extras : new Bundle()))
                    .subscribe();

            return true;
        }
        return false;
    }

    @NonNull
    private UnicastSubject<Bundle> getSubject(@NonNull String tag) {
        // ArrayMap is not thread-safe, and the get-or-create runs from both the ad state stream
        // and the observer side.
        synchronized (mPublishMap) {
            UnicastSubject<Bundle> subject = mPublishMap.get(tag);
            if (subject == null) {
                subject = UnicastSubject.create();
                mPublishMap.put(tag, subject);
            }
            return subject;
        }
    }

    /**
     * A disposed unicast subject cannot be observed again, so it is removed, and the next call for
     * this tag creates a fresh subject.
     */
    private void removeSubject(@NonNull String tag) {
        synchronized (mPublishMap) {
            mPublishMap.remove(tag);
        }
    }

    @NonNull
    public Observable<Bundle> asObservable(@NonNull String tag) {
        return getSubject(tag)
                .doOnDispose(() -> removeSubject(tag));
    }
}
