package com.lorrafen.ads;

import com.lorrafen.ads.analytics.revenue.AdRevenueProvider;
import com.lorrafen.analytics.event.Event;
import com.lorrafen.rx.Optional;

/**
 * AdController is responsible for reporting current ads state and controlling showing and hiding of ads.
 */
public interface AdController extends AdRevenueProvider {

    /**
     * Network connection state changed.
     *
     * @param available network state
     */
    void connectionStateChanged(boolean available);

    /**
     * Session state changed.
     *
     * @param state new app state
     */
    void sessionStateChanged(int state);

    /**
     * App go to background
     */
    void moveBackground();

    /**
     * App go to foreground
     */
    void moveForeground();

    /**
     * Get event with info about shown ad
     *
     * @return - info about shown ad
     */
    Optional<Event> getShowingCreativeInfo();
}
