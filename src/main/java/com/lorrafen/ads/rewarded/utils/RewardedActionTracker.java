/*
 * Shows a rewarded video through the controller and reduces each show's state stream to one result
 * per id: whether completion was seen before close, paired with the caller's extra bundle. Results
 * are pushed into a per-id UnicastSubject held in a map guarded by locking the map itself.
 * asObservable hands that subject out and removes its map entry when the subscriber disposes, so a
 * later result for the same id starts a new subject.
 */
package com.lorrafen.ads.rewarded.utils;

import android.os.Bundle;
import android.util.Pair;

import androidx.collection.ArrayMap;

import com.lorrafen.PublicApi;
import com.lorrafen.ads.rewarded.RewardedCallback;
import com.lorrafen.ads.rewarded.RewardedController;

import io.reactivex.Observable;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.subjects.UnicastSubject;

import java.util.concurrent.atomic.AtomicBoolean;

@PublicApi
public class RewardedActionTracker {

    private final RewardedController mAdController;

    /**
     * UnicastSubject buffers items until its one subscriber arrives, so a result published before
     * anyone observes the id is kept rather than lost.
     */
    private final ArrayMap<String, UnicastSubject<Pair<Boolean, Bundle>>> mPublishMap;

    public RewardedActionTracker(RewardedController adController) {
        mAdController = adController;
        mPublishMap = new ArrayMap<>();
    }

    public boolean showRewarded(final String placement, final String id, final Bundle extra) {
        // If the controller does not show the video, no state subscription is made and false is
        // returned.
        if (mAdController.showRewardedVideo(placement)) {
            // The flag is created for each show call, written by the state callback and read when
            // the stream completes.
            final AtomicBoolean rewardFlag = new AtomicBoolean(false);
            // state codes emitted by the rewarded controller
            mAdController.asRewardedObservable()
                    .doOnNext(new Consumer<Integer>() {
                        @Override
                        public void accept(@NonNull final Integer state) {
                            if (state == RewardedCallback.STATE_COMPLETED) {
                                rewardFlag.set(true);
                            }
                        }
                    })
                    .takeUntil(new Predicate<Integer>() {
                        @Override
                        public boolean test(@NonNull final Integer state) throws Exception {
                            // Completing on CLOSED makes the result publish once per show. For
                            // example, COMPLETED followed by CLOSED yields (true, extra), while
                            // CLOSED alone yields (false, extra).
                            return state == RewardedCallback.STATE_CLOSED;
                        }
                    })
                    .doOnComplete(new Action() {
                        @Override
                        public void run() {
                            getSubject(id).onNext(new Pair<>(rewardFlag.get(), extra));
                        }
                    })
                    .subscribe();
            return true;
        }
        return false;
    }

    /**
     * The lookup and creation happen under one lock, so two callers asking for the same id get the
     * same subject.
     */
    private UnicastSubject<Pair<Boolean, Bundle>> getSubject(String id) {
        synchronized (mPublishMap) {
            UnicastSubject<Pair<Boolean, Bundle>> subject = mPublishMap.get(id);
            if (subject == null) {
                subject = UnicastSubject.create();
                mPublishMap.put(id, subject);
            }
            return subject;
        }
    }

    private void removeSubject(String id) {
        synchronized (mPublishMap) {
            mPublishMap.remove(id);
        }
    }

    public Observable<Pair<Boolean, Bundle>> asObservable(final String id) {
        // The dispose hook removes the map entry, and the next getSubject for this id creates a
        // new, empty subject.
        return getSubject(id).doOnDispose(new Action() {
            @Override
            public void run() {
                removeSubject(id);
            }
        });
    }


}
