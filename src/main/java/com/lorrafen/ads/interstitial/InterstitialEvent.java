/*
 * Event names for the interstitial unit. Callers use each constant's name() as the analytics event
 * string, as the controller logger does with ad_interstitial_limited, so renaming a constant
 * changes the logged name.
 */
package com.lorrafen.ads.interstitial;

/**
 * Interstitial unit event names.
 */
public enum InterstitialEvent {

    ad_interstitial_request,
    ad_interstitial_cached,
    ad_interstitial_limited,
    ad_interstitial_needed,
    ad_interstitial_needed_cached,
    ad_interstitial_needed_failed,
    ad_interstitial_impression,
    ad_interstitial_click,
    ad_interstitial_expired,
    ad_interstitial_failed,
    ad_interstitial_missClick,
    ad_interstitial_impression_oldUser,
    ad_interstitial_click_oldUser,
    AdClick,
    AdImpression,
}
