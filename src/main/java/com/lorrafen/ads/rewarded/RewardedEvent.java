package com.lorrafen.ads.rewarded;

/**
 * Lifecycle events of a rewarded video. The _oldUser variants repeat impression and click for
 * users flagged as old.
 */
public enum  RewardedEvent {
    ad_rewarded_request, //rewarded video requested
    ad_rewarded_cached, //rewarded video loaded
    ad_rewarded_needed_viewFailed, //ad_rewarded_needed_viewFailed (rewarded video was not available when requested to show)
    ad_rewarded_impression, //rewarded video started
    ad_rewarded_click, //rewarded video clicked
    ad_rewarded_finished, //rewarded video finished (shown or rewarded)
    ad_rewarded_expired, //rewarded video expired
    ad_rewarded_failed, //ad request failed

    // Analytics for OldUsers
    ad_rewarded_impression_oldUser, //rewarded video impression for old user
    ad_rewarded_click_oldUser  //rewarded video click for old user
}
