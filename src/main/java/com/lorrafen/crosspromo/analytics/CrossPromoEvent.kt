/*
 * Lists the cross-promo analytics events; CrossPromoLoggerImpl sends each constant's name as the
 * event name.
 */
package com.lorrafen.crosspromo.analytics

/**
 * Cross promo events.
 */
enum class CrossPromoEvent {
    ad_crosspromo_requested,
    ad_crosspromo_show,
    ad_crosspromo_click,
    ad_crosspromo_close,
    ad_crosspromo_missclick,
    ad_crosspromo_trackStatus,
    ad_crosspromo_cache_error_threshold,
}
