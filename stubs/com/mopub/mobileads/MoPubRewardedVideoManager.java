// Stand-in for the MoPub SDK's MoPubRewardedVideoManager (not served): loads rewarded videos per ad
// unit through the stand-in AdLoader, keeps each ad unit's last response, shows a loaded video in the
// stand-in MoPubActivity and calls the MoPubRewardedVideoListener.
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mopub.common.MoPubReward;
import com.mopub.common.SdkConfiguration;
import com.mopub.network.AdLoader;
import com.mopub.network.AdResponse;
import com.mopub.volley.VolleyError;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MoPubRewardedVideoManager {

    public static final class RequestParameters {

        final String mKeywords;

        public RequestParameters(String keywords) {
            mKeywords = keywords;
        }
    }

    /**
     * Length of the stand-in's rewarded video.
     */
    private static final int VIDEO_SECONDS = 15;

    private static final Map<String, AdResponse> sAdResponses = Collections.synchronizedMap(new HashMap<>());
    private static final Set<String> sLoadedAdUnitIds = Collections.synchronizedSet(new HashSet<>());
    private static volatile Context sContext;
    private static volatile MoPubRewardedVideoListener sListener;
    private static volatile String sCurrentlyShowingAdUnitId;

    static void init(Activity activity, SdkConfiguration sdkConfiguration) {
        System.out.println("MoPub: rewarded videos initialized with " + activity + ", " + sdkConfiguration);
        sContext = activity.getApplicationContext();
    }

    static void setListener(MoPubRewardedVideoListener listener) {
        sListener = listener;
    }

    /**
     * False when rewarded videos are not initialized yet or the ad unit is empty; the outcome of a
     * started load reaches the listener.
     */
    static boolean loadVideo(String adUnitId, RequestParameters requestParameters) {
        final String keywords = requestParameters != null ? requestParameters.mKeywords : null;
        System.out.println("MoPub: loadRewardedVideo adUnitId=" + adUnitId + " keywords=" + keywords);
        final Context context = sContext;
        if (context == null || TextUtils.isEmpty(adUnitId)) {
            System.out.println("MoPub: rewarded video not loaded: " + (context == null ? "not initialized" : "no ad unit id"));
            return false;
        }
        sLoadedAdUnitIds.remove(adUnitId);
        AdLoader.load(context, adUnitId, "rewarded", keywords, new AdLoader.Listener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                final MoPubRewardedVideoListener listener = sListener;
                if (listener != null) {
                    // Every failed load reaches the listener as NO_CONNECTION, since that is the
                    // only failure AdLoader gives here; in the MoPub SDK a failed load can also
                    // end with other codes, such as NO_FILL.
                    listener.onRewardedVideoLoadFailure(adUnitId, MoPubErrorCode.NO_CONNECTION);
                }
            }

            @Override
            public void onSuccess(AdResponse adResponse) {
                sAdResponses.put(adUnitId, adResponse);
                sLoadedAdUnitIds.add(adUnitId);
                final MoPubRewardedVideoListener listener = sListener;
                if (listener != null) {
                    listener.onRewardedVideoLoadSuccess(adUnitId);
                }
            }
        });
        return true;
    }

    static boolean hasVideo(String adUnitId) {
        return sLoadedAdUnitIds.contains(adUnitId);
    }

    static void showVideo(String adUnitId) {
        System.out.println("MoPub: showRewardedVideo adUnitId=" + adUnitId + " currentlyShowing=" + sCurrentlyShowingAdUnitId);
        if (sCurrentlyShowingAdUnitId != null || !sLoadedAdUnitIds.remove(adUnitId)) {
            new Handler(Looper.getMainLooper()).post(() -> {
                final MoPubRewardedVideoListener listener = sListener;
                if (listener != null) {
                    listener.onRewardedVideoPlaybackError(adUnitId, MoPubErrorCode.VIDEO_NOT_AVAILABLE);
                }
            });
            return;
        }
        sCurrentlyShowingAdUnitId = adUnitId;
        MoPubActivity.start(sContext, adUnitId, VIDEO_SECONDS, new MoPubActivity.Listener() {
            @Override
            public void onShown() {
                final MoPubRewardedVideoListener listener = sListener;
                if (listener != null) {
                    listener.onRewardedVideoStarted(adUnitId);
                }
            }

            @Override
            public void onClicked() {
                final MoPubRewardedVideoListener listener = sListener;
                if (listener != null) {
                    listener.onRewardedVideoClicked(adUnitId);
                }
            }

            @Override
            public void onCompleted() {
                final MoPubRewardedVideoListener listener = sListener;
                if (listener != null) {
                    // no ad server here to name a reward, so the reward has no label and amount
                    listener.onRewardedVideoCompleted(Collections.singleton(adUnitId), MoPubReward.success("", 0));
                }
            }

            @Override
            public void onDismissed() {
                final MoPubRewardedVideoListener listener = sListener;
                if (listener != null) {
                    listener.onRewardedVideoClosed(adUnitId);
                }
            }
        });
    }

    /**
     * The last response loaded for the ad unit, null if none.
     */
    public static AdResponse getAdResponse(String adUnitId) {
        return sAdResponses.get(adUnitId);
    }

    public static void resetCurrentlyShowingAdUnitId() {
        System.out.println("MoPub: resetCurrentlyShowingAdUnitId " + sCurrentlyShowingAdUnitId);
        sCurrentlyShowingAdUnitId = null;
    }
}
