/*
 * Analytics event names; RateLogger sends an entry's constant name as the event name.
 */
package com.lorrafen.rate.analytics

enum class RateEvent {
    rate_popup_shown_rate,
    rate_popup_shown_later,
    rate_popup_shown
}
