/*
 * Drives MoPub rewarded video with up to two slots, one per configured ad unit. Config updates
 * create or reconfigure the slots; once MoPub finishes initializing, the inner RewardedListener
 * receives the SDK callbacks, finds the slot by ad unit id, advances its state and emits a
 * RewardedCallback on the inherited callback subject. Closing, failed loads and empty cache
 * attempts all lead back to caching, and with two ad units the cache step alternates slots.
 * Revenue events from each slot's logger are merged into one subject, and activity lifecycle calls
 * are forwarded to MoPub after the base class runs.
 */
package com.lorrafen.ads.rewarded.mopub;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import com.lorrafen.ads.AdLifecycleState;
import com.lorrafen.ads.AdLog;
import com.lorrafen.ads.LogTag;
import com.lorrafen.ads.analytics.SdkLogger;
import com.lorrafen.ads.mopub.MoPubManager;
import com.lorrafen.ads.rewarded.Rewarded;
import com.lorrafen.ads.rewarded.RewardedCallback;
import com.lorrafen.ads.rewarded.RewardedControllerImpl;
import com.lorrafen.ads.rewarded.RewardedState;
import com.lorrafen.ads.rewarded.config.RewardedConfig;
import com.lorrafen.lifecycle.Lifecycle;
import com.lorrafen.lifecycle.session.SessionTracker;
import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoManager;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.mopub.network.ImpressionData;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public final class MoPubRewardedController extends RewardedControllerImpl<MoPubRewarded> {

    private MoPubManager mMoPubManager;

    private final Context mAppContext;
    /**
     * Slot i holds the config's ad unit at index i; slots are only appended, never removed.
     */
    private final CopyOnWriteArrayList<MoPubRewarded> mRewardedList;
    private RewardedListener mRewardedListener;

    /**
     * Single stream of impression data from all slots, exposed by getRevenueObservable.
     */
    private PublishSubject<ImpressionData> mRevenueSubject;
    /**
     * Slot most recently chosen by cacheOnMainThread; with two ad units it is skipped on the next
     * pick.
     */
    private MoPubRewarded mCandidateRewarded;

    public MoPubRewardedController(Context context, MoPubManager mopubManager, Lifecycle lifecycle) {
        mAppContext = context;
        mMoPubManager = mopubManager;
        mRewardedList = new CopyOnWriteArrayList<>();
        mRewardedListener = new RewardedListener(lifecycle.getSessionTracker());
        mRevenueSubject = PublishSubject.create();
    }

    @Override
    public Observable<ImpressionData> getRevenueObservable() {
        return mRevenueSubject;
    }

    @Override
    protected void initializeMediationSdk(RewardedConfig config) {
        // The listener is registered, and onMediationSdkInitialized called, only once MoPub
        // reports init complete.
        mMoPubManager.initMoPubRewarded(MoPubRewardedTools.getNetworksToInit())
                .doOnComplete(() -> {
                    MoPubRewardedVideos.setRewardedVideoListener(mRewardedListener);
                    onMediationSdkInitialized();
                })
                .subscribe();
    }

    @Override
    protected Observable<MoPubRewarded> elements() {
        return Observable.fromIterable(mRewardedList);
    }

    @Override
    protected void onConfigUpdate(RewardedConfig config, boolean isOldUser) {
        super.onConfigUpdate(config, isOldUser);

        // Example on a first update: unit A and an empty second unit create slot 1 (main, unit A)
        // and slot 2 (fast, no unit, since setConfig skips empty units), so is2Rewarded stays
        // false.
        final String[] adUnits = new String[] {config.getFirstAdUnit(), config.getSecondAdUnit()};
        for (int i = 0; i < adUnits.length; ++i) {
            final MoPubRewarded rewarded;
            if (mRewardedList.size() > i) {
                rewarded = mRewardedList.get(i);
            } else {
                // Serial is i + 1, so the first ad unit's slot reports main; the revenue
                // subscription is made only here, once per slot.
                rewarded = new MoPubRewarded(mAppContext, i + 1);
                mRewardedList.add(rewarded);
                rewarded.getLogger().getRevenueObservable()
                        .doOnNext(impressionData -> mRevenueSubject.onNext(impressionData))
                        .subscribe();
            }
            rewarded.setConfig(isOldUser, adUnits[i]);
        }
    }

    /**
     * Each lifecycle method runs the base class first, then the matching MoPub call.
     */
    @Override
    public void onCreate(Activity activity) {
        super.onCreate(activity);
        MoPub.onCreate(activity);
    }

    @Override
    public void onStart(Activity activity) {
        super.onStart(activity);
        MoPub.onStart(activity);
    }

    @Override
    public void onResume(Activity activity) {
        super.onResume(activity);
        MoPub.onResume(activity);
    }

    @Override
    public void onPause(Activity activity) {
        super.onPause(activity);
        MoPub.onPause(activity);
    }

    @Override
    public void onStop(Activity activity) {
        super.onStop(activity);
        MoPub.onStop(activity);
    }

    @Override
    public void onDestroy(Activity activity) {
        super.onDestroy(activity);
        MoPub.onDestroy(activity);
    }

    @Override
    protected void fixRewardedState(MoPubRewarded rewarded, int fix) {
        super.fixRewardedState(rewarded, fix);
        // Replay the missing MoPub callback for the requested fix
        switch (fix) {
            // NOT_SHOWN replays as a playback error with UNSPECIFIED, which, when the slot accepts
            // it, logs a failure and runs the close path; other fix values reach only the base
            // class.
            case AdLifecycleState.NOT_SHOWN:
                mRewardedListener.onRewardedVideoPlaybackError(rewarded.getAdUnit(), MoPubErrorCode.UNSPECIFIED);
                break;
            case AdLifecycleState.SHOWN:
                mRewardedListener.onRewardedVideoStarted(rewarded.getAdUnit());
                break;
            case AdLifecycleState.CLOSED:
                mRewardedListener.onRewardedVideoClosed(rewarded.getAdUnit());
                break;
            default:
                break;
        }
    }

    private final class RewardedListener extends MoPubRewardedListener {

        /**
         * Elapsed real time in ms at playback start; -1 marks no playback awaiting a reward, set
         * after completion or close.
         */
        private long mVideoStartedTimestamp;
        private SessionTracker mSessionTracker;

        private RewardedListener(SessionTracker sessionTracker) {
            mSessionTracker = sessionTracker;
        }

        @Override
        public void onRewardedVideoLoadSuccess(String adUnitId) {
            AdLog.v(LogTag.REWARDED, "[CALLBACK] onRewardedVideoLoadSuccess: " + adUnitId);
            final MoPubRewarded rewarded = getRewardedVideo(adUnitId);
            if (rewarded == null) return;
            // A success counts only if MoPub also reports a video for the unit; setState then
            // forces LOADED without a transition check, and the retry timeout is reset.
            if (MoPubRewardedVideos.hasRewardedVideo(adUnitId)) {
                rewarded.setState(RewardedState.STATE_LOADED);
                mRetryTimeout.reset();
                mCallbackSubject.onNext(RewardedCallback.STATE_CACHED);
            } else {
                //MoPub may report a successful load without an available video
                AdLog.i(LogTag.REWARDED, "Load not confirmed by MoPub");
                rewarded.setState(RewardedState.STATE_LOAD_FAILED);
                scheduleCache();
            }
        }

        @Override
        public void onRewardedVideoLoadFailure(String adUnitId, MoPubErrorCode errorCode) {
            AdLog.v(LogTag.REWARDED, "[CALLBACK] onRewardedVideoLoadFailure: " + adUnitId);
            final MoPubRewarded rewarded = getRewardedVideo(adUnitId);
            // Nothing is logged or retried for an unknown unit or for a transition the slot
            // refuses.
            if (rewarded != null && rewarded.attemptStateTransition(RewardedState.STATE_LOAD_FAILED)) {
                rewarded.logError(errorCode);
                scheduleCache();
            }
        }

        @Override
        public void onRewardedVideoStarted(String adUnitId) {
            AdLog.v(LogTag.REWARDED, "[CALLBACK] onRewardedVideoStarted: " + adUnitId);
            final MoPubRewarded rewarded = getRewardedVideo(adUnitId);
            // Runs only when the slot accepts PLAYING; the timestamp recorded here is what
            // isRewardPossible reads at close.
            if (rewarded != null && rewarded.attemptStateTransition(RewardedState.STATE_PLAYING)) {
                SdkLogger.handleAppScreenTime(null);
                disableNotShownListener();
                mVideoStartedTimestamp = SystemClock.elapsedRealtime();
                mCallbackSubject.onNext(RewardedCallback.STATE_SHOWN);

                if (is2Rewarded()) {
                    //RW with 2 ad units. Immediately attempt to cache the other ad unit
                    cacheRewardedVideo();
                }
            }
        }

        @Override
        public void onRewardedVideoClicked(String adUnitId) {
            AdLog.v(LogTag.REWARDED, "[CALLBACK] onRewardedVideoClicked: " + adUnitId);
            final MoPubRewarded rewarded = getRewardedVideo(adUnitId);
            if (rewarded != null && rewarded.attemptStateTransition(RewardedState.STATE_CLICKED)) {
                mCallbackSubject.onNext(RewardedCallback.STATE_CLICKED);
            }
        }

        @Override
        public void onRewardedVideoCompleted(Set<String> adUnitIds, MoPubReward moPubReward) {
            AdLog.v(LogTag.REWARDED, "[CALLBACK] onRewardedVideoCompleted: " + adUnitIds);
            MoPubRewarded rewarded = null;
            final Iterator<String> iterator = adUnitIds.iterator();
            // Uses the first id in the set that matches a slot; the rest are not examined.
            while (iterator.hasNext() && rewarded == null) {
                rewarded = getRewardedVideo(iterator.next());
            }
            if (rewarded != null && rewarded.attemptStateTransition(RewardedState.STATE_COMPLETE)) {
                // Clearing the timestamp stops the close handler from synthesizing a second
                // completion.
                mVideoStartedTimestamp = -1L;
                mCallbackSubject.onNext(RewardedCallback.STATE_COMPLETED);
            }
        }

        @Override
        public void onRewardedVideoPlaybackError(String adUnitId, MoPubErrorCode errorCode) {
            AdLog.v(LogTag.REWARDED, "[CALLBACK] onRewardedVideoPlaybackError: " + adUnitId);
            final MoPubRewarded rewarded = getRewardedVideo(adUnitId);
            // A playback error skips the CLOSED transition and goes straight to the shared close
            // handling, which emits CLOSED and re-caches.
            if (rewarded != null && rewarded.attemptStateTransition(RewardedState.STATE_PLAYBACK_ERROR)) {
                rewarded.logError(errorCode);
                onRewardedVideoClosed(rewarded);
            }
        }

        @Override
        public void onRewardedVideoClosed(String adUnitId) {
            AdLog.v(LogTag.REWARDED, "[CALLBACK] onRewardedVideoClosed");
            final MoPubRewarded rewarded = getRewardedVideo(adUnitId);
            if (rewarded == null) return;

            // Example: started at 100000 ms and closed at 113000 ms with the session active gives
            // 13000 >= 12000, so a completion is emitted before the close, unless the network is
            // admob or a real completion already cleared the timestamp.
            if (!"admob".equals(rewarded.getNetworkName())
                    && isRewardPossible(mVideoStartedTimestamp)) {
                //Treat a long enough non-AdMob playback as completed
                AdLog.d(LogTag.REWARDED, rewarded.getLogPrefix() + "Fix state: COMPLETE");
                onRewardedVideoCompleted(Collections.singleton(adUnitId), MoPubReward.success("", -123));
            }

            // A refused CLOSED transition returns before emitting CLOSED or re-caching.
            if (!rewarded.attemptStateTransition(RewardedState.STATE_CLOSED)) {
                return;
            }
            onRewardedVideoClosed(rewarded);
        }

        private boolean isRewardPossible(long videoStartedTimestamp) {
            // All three must hold: a recorded start, an active session, and at least 12000 ms
            // since start.
            return videoStartedTimestamp >= 0L && mSessionTracker.isSessionActive()
                    && (SystemClock.elapsedRealtime() - videoStartedTimestamp) >= 12000;
        }

        /**
         * Shared by normal close and playback error: clears the start time, tells MoPub nothing is
         * showing, emits CLOSED, then starts a new cache attempt 100 ms later.
         */
        private void onRewardedVideoClosed(MoPubRewarded rewarded) {
            //reset currently showing in MoPub
            mVideoStartedTimestamp = -1L;
            MoPubRewardedVideoManager.resetCurrentlyShowingAdUnitId();

            mCallbackSubject.onNext(RewardedCallback.STATE_CLOSED);
            cacheRewardedVideoDelayed();
        }
    }

    private void cacheRewardedVideoDelayed() {
        // Fires once after 100 ms on RxJava's default timer scheduler, then calls the inherited
        // cacheRewardedVideo.
        Completable.timer(100, TimeUnit.MILLISECONDS)
                .doOnComplete(this::cacheRewardedVideo)
                .subscribe();
    }

    @Override
    protected void cacheOnMainThread() {
        // Picks the first slot that can cache, skipping the last candidate when two ad units are
        // set. Example: A was cached last, so B is chosen even if A could cache again; with one ad
        // unit the second filter passes every slot.
        elements()
                .filter(Rewarded::canCache)
                .filter(rw -> !is2Rewarded() || rw != mCandidateRewarded)
                .firstElement()
                .doOnComplete(() -> {
                    AdLog.d(LogTag.REWARDED, "No available AdUnit to cache");
                    scheduleCache();
                })
                .doOnError(e -> {
                    AdLog.w(LogTag.REWARDED, "Cache attempt error", e);
                    scheduleCache();
                })
                .doOnSuccess(rewarded -> mCandidateRewarded = rewarded)
                .map(rewarded -> rewarded.cache(mMoPubManager.newKeywordsBuilder().build()))
                .filter(success -> !success)
                .doOnSuccess(success -> scheduleCache())
                .onErrorComplete()
                .ignoreElement()
                .blockingAwait();
    }

    private boolean is2Rewarded() {
        // True only with exactly two slots that both hold a non-empty ad unit.
        return mRewardedList.size() == 2
                && mRewardedList.get(0).hasAdUnitId()
                && mRewardedList.get(1).hasAdUnitId();
    }

    private MoPubRewarded getRewardedVideo(String adUnitId) {
        for (MoPubRewarded rewardedVideo : mRewardedList) {
            // hasAdUnitId guards against a null unit; with no match a warning is logged and
            // callers drop the callback.
            if (rewardedVideo.hasAdUnitId() && rewardedVideo.getAdUnit().equals(adUnitId)) {
                return rewardedVideo;
            }
        }
        AdLog.w(LogTag.REWARDED, "Unable to get rewarded video for: " + adUnitId);
        return null;
    }
}
