package com.lorrafen.ads.analytics.abtest

/**
 * Persisted state for AbTestWaterfallController. It must survive restarts, because the event is
 * sent in a later session.
 */
interface AbTestWaterfallSettings {

    /**
     * A/B test group of waterfall which is currently sent.
     * <br/>When the group changes this value will be set and sent on the next session.
     * <br/>If another A/B test group will be set before its event has been sent it will be replaced.
     * <br/>If nothing has been set this will be empty.
     */
    var currentGroup: String

    /**
     * Defines session when event should be sent.
     * <br/>0 means event is already sent and since last session no other [currentGroup] event has been scheduled.
     *
     * @see SEND_DISABLED
     * @see [AbTestWaterfallController]
     * @see [currentGroup]
     */
    var sessionToSend: Int
}

/**
 * Means you do not need to send event.
 */
const val SEND_DISABLED = 0
