package com.lorrafen.ads.rewarded;

import androidx.annotation.NonNull;

import io.reactivex.Observable;

/**
 * Contains base methods for controlling Rewarded video state.
 *
 * @see RewardedControllerExt
 */
public interface RewardedController {

    /**
     * Called from user to enable rewarded video showing
     */
    void enableRewardedVideo();

    /**
     * Called from user to disable rewarded video showing
     */
    void disableRewardedVideo();

    /**
     * Return broadcast observable that pushes new {@link Boolean} value in case if {@link
     * #enableRewardedVideo()} or {@link #disableRewardedVideo()} will be called.
     *
     * @return subscription observable
     */
    Observable<Boolean> isRewardedEnabled();

    /**
     * Show rewarded video if possible
     *
     * @return true if request is fulfilled and video ad will be shown
     */
    boolean showRewardedVideo(@NonNull String placementId);

    /**
     * Check is rewarded video already cached and ready to show
     */
    boolean isRewardedVideoCached();

    /**
     * Check is rewarded video already cached and ready to show for specified placement
     */
    boolean isRewardedVideoCached(@NonNull String placementId);

    /**
     * Return broadcast observable that pushes new {@link Integer} value in case if rewarded status
     * changed. Used in conjunction with {@link RewardedCallback} annotation
     *
     * @return subscription observable
     */
    Observable<Integer> asRewardedObservable();
}
