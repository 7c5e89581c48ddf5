/*
 * Keeps one boolean per SdkEvent, under the event's name in its own named settings store, to mark
 * events already sent so they go out only once.
 */
package com.lorrafen.ads.analytics;

import android.content.Context;

import com.lorrafen.settings.BaseSettings;

class EventsSettings extends BaseSettings {

    private static final String SETTINGS_NAME = "com.lorrafen.ads.EVENTS_SETTINGS";

    EventsSettings(Context context) {
        super(context);
    }

    @Override
    protected String getSettingsName() {
        return SETTINGS_NAME;
    }

    public void saveEventSent(SdkEvent event) {
        // A null event is ignored on save and reads as not sent.
        if (event == null) return;
        save(event.name(), true);
    }

    public boolean isEventSent(SdkEvent event) {
        if (event == null) return false;
        return get(event.name(), false);
    }
}
