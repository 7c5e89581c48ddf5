/*
 * Keeps the ad library's persistent state in one named SharedPreferences store, reached through a
 * process-wide singleton that init must create before getInstance returns anything. It holds the
 * install time, the total app time and per-ad event counters, plus analytics Event objects saved
 * as JSON. Counter keys are templates holding the ad-name placeholder, which getEventKey replaces
 * with a concrete ad key before any read, write or erase. Event records and the background-event
 * flag can be read once and removed, so a second read sees them as absent.
 */
package com.lorrafen.ads.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lorrafen.ads.AdLog;
import com.lorrafen.ads.LogTag;
import com.lorrafen.analytics.event.Event;
import com.lorrafen.analytics.event.EventAdapter;
import com.lorrafen.rx.Optional;
import com.lorrafen.settings.BaseSettings;
import com.f2prateek.rx.preferences2.RxSharedPreferences;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;

public class Settings extends BaseSettings {

    /**
     * Token that every counter template below must contain; getEventKey replaces it with the ad
     * key, so "<ad_name>_clicks" with ad key "banner" becomes "banner_clicks".
     */
    public static final String PLACEHOLDER_AD_NAME = "<ad_name>";

    public static final String KEY_TOTAL_REQUESTS = PLACEHOLDER_AD_NAME + "_requests";
    public static final String KEY_TOTAL_NEEDED = PLACEHOLDER_AD_NAME + "_needed";
    public static final String KEY_TOTAL_NEEDED_CACHED = PLACEHOLDER_AD_NAME + "_needed_cached";
    public static final String KEY_TOTAL_CACHED = PLACEHOLDER_AD_NAME + "_cached";
    public static final String KEY_TOTAL_IMPRESSIONS = PLACEHOLDER_AD_NAME + "_impressions";
    public static final String KEY_TOTAL_CLICKS = PLACEHOLDER_AD_NAME + "_clicks";

    public static final String KEY_COUNTER_REQUESTS = PLACEHOLDER_AD_NAME + "_counter_requests";
    public static final String KEY_COUNTER_LOADED = PLACEHOLDER_AD_NAME + "_counter_loaded";
    public static final String KEY_COUNTER_FAILED = PLACEHOLDER_AD_NAME + "_counter_failed";

    /**
     * Fixed keys matching what the templates produce for the "banner" and "interstitial" ad keys.
     */
    public static final String KEY_BANNER_IMPRESSIONS = "banner_impressions";
    public static final String KEY_BANNER_CLICKS = "banner_clicks";

    public static final String KEY_INTERSTITIAL_IMPRESSIONS = "interstitial_impressions";
    public static final String KEY_INTERSTITIAL_CLICKS = "interstitial_clicks";

    private static final String SETTINGS_NAME = "com.lorrafen.ads.SETTINGS";
    private static final String KEY_NEW_INSTALL_TIME = "new_install_time";
    private static final String KEY_TOTAL_APP_TIME = "total_app_time";
    private static final String KEY_HAS_BACKGROUND_EVENT = "has_background_event";

    /**
     * Built lazily by getGson; the access is not synchronized.
     */
    private Gson mGson;

    /**
     * Volatile so the double-checked locking in init publishes a fully built instance to other
     * threads.
     */
    private static volatile Settings sInstance;

    private Settings(Context context) {
        super(context);
    }

    /**
     * Returns null until init has run.
     */
    public static Settings getInstance() {
        return sInstance;
    }

    /**
     * Only the first call's context is used; later calls return the existing instance and ignore
     * their argument.
     */
    public static Settings init(Context context) {
        if (sInstance == null) {
            synchronized (Settings.class) {
                if (sInstance == null)
                    sInstance = new Settings(context);
            }
        }
        return sInstance;
    }

    @Override
    protected String getSettingsName() {
        return SETTINGS_NAME;
    }

    public RxSharedPreferences getRx() {
        return mRxPref;
    }

    public boolean contains(String key) {
        return mSharedPref.contains(key);
    }

    private long getNewInstallTime() {
        return this.get(KEY_NEW_INSTALL_TIME, 0L);
    }

    public void saveNewInstallTime(long time) {
        this.save(KEY_NEW_INSTALL_TIME, time);
    }

    /**
     * Goes by whether the key exists, not by its value, so this stays true until
     * saveNewInstallTime is first called.
     */
    public boolean isFirstLaunch() {
        return !contains(KEY_NEW_INSTALL_TIME);
    }

    public boolean hasPassedSinceNewInstall(final long duration, TimeUnit timeUnit) {
        final long newInstallTime = getNewInstallTime();
        // A stored 0 means no install time, so this is false before saveNewInstallTime; for
        // example a duration of 3 DAYS needs 259200000 ms to have passed.
        return newInstallTime != 0L && System.currentTimeMillis() - newInstallTime >= timeUnit.toMillis(duration);
    }

    public long getTotalAppTime() {
        return this.get(KEY_TOTAL_APP_TIME, 0L);
    }

    /**
     * A read followed by a write with no lock, so two concurrent calls can lose one session's
     * time.
     */
    public void incrementTotalAppTime(final long sessionTime) {
        final long totalTime = getTotalAppTime();
        this.save(KEY_TOTAL_APP_TIME, totalTime + sessionTime);
    }

    // Events ----------------------------------------------------------------------------------------------------------

    public void increment(String adKey, String placeholder, String eventKey) {
        // A bad template resolves to "UNKNOWN_KEY", so such increments all land on that one shared
        // counter.
        String key = getEventKey(adKey, placeholder, eventKey);
        increment(key);
    }

    public void increment(String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        // The empty check above means the -1 sentinel from getTotalEventsCount never gets
        // incremented here; a missing key reads as 0 and is saved as 1.
        int curValue = getTotalEventsCount(key);
        ++curValue;
        save(key, curValue);
        AdLog.d(LogTag.EVENTS, "Increment " + key + " to " + curValue);
    }

    public int getTotalEventsCount(String adKey, String eventKey) {
        return getTotalEventsCount(adKey, PLACEHOLDER_AD_NAME, eventKey);
    }

    public int getTotalEventsCount(String adKey, String placeholder, String eventKey) {
        final String key = getEventKey(adKey, placeholder, eventKey);
        return getTotalEventsCount(key);
    }

    /**
     * Returns -1 for an empty key so callers can tell it apart from 0, which means the key was
     * never counted.
     */
    public int getTotalEventsCount(String eventKey) {
        if (TextUtils.isEmpty(eventKey)) {
            return -1;
        }
        return get(eventKey, 0);
    }

    public void erase(String adKey, String eventKey) {
        erase(adKey, PLACEHOLDER_AD_NAME, eventKey);
    }

    public void erase(String adKey, String placeholder, String eventKey) {
        final String key = getEventKey(adKey, placeholder, eventKey);
        final SharedPreferences.Editor editor = mSharedPref.edit();
        editor.remove(key);
        // commit writes synchronously, so the key is gone from disk when this returns.
        editor.commit();
    }

    /**
     * Takes the arguments as pairs of ad key and event template; an odd count throws
     * ArrayIndexOutOfBoundsException on the last pair before commit, so nothing is removed.
     */
    public void eraseBunch(String... events) {
        final SharedPreferences.Editor editor = mSharedPref.edit();
        for (int i = 0; i < events.length; i += 2) {
            final String adKey = events[i];
            final String eventKey = events[i + 1];
            final String key = getEventKey(adKey, PLACEHOLDER_AD_NAME, eventKey);
            editor.remove(key);
        }
        // One commit for all removals, so they are written together.
        editor.commit();
    }

    private String getEventKey(String adKey, String eventKey) {
        return getEventKey(adKey, PLACEHOLDER_AD_NAME, eventKey);
    }

    /**
     * A null adKey with a valid template makes String.replace throw NullPointerException.
     */
    private String getEventKey(String adKey, String placeholder, String eventKey) {
        String key = "UNKNOWN_KEY";
        if (TextUtils.isEmpty(eventKey)) {
            AdLog.e(LogTag.EVENTS, "Event key cannot be null");
            return key;
        }
        if (!eventKey.contains(placeholder)) {
            AdLog.e(LogTag.EVENTS, "Wrong event key. Should contain " + placeholder);
            return key;
        }
        key = eventKey.replace(placeholder, adKey);
        return key;
    }

    public boolean extractHasBackgroundEvent() {
        // Defaults to true when no flag was stored.
        boolean hasEvent = true;
        if (contains(KEY_HAS_BACKGROUND_EVENT)) {
            hasEvent = get(KEY_HAS_BACKGROUND_EVENT, false);
        }
        // Removed on every read, so the next call returns true unless setHasBackgroundEvent stores
        // a value again.
        removeEvent(KEY_HAS_BACKGROUND_EVENT);
        return hasEvent;
    }

    public void setHasBackgroundEvent(boolean value) {
        mSharedPref.edit().putBoolean(KEY_HAS_BACKGROUND_EVENT, value).commit();
    }

    public void saveEvent(String eventId, Event event) {
        mSharedPref.edit().putString(eventId, getGson().toJson(event, Event.class)).commit();
    }

    public void removeEvent(String eventId) {
        mSharedPref.edit().remove(eventId).commit();
    }

    public Optional<Event> getEvent(String eventId) {
        // A missing id gives a null string, which Gson turns into a null event that is then passed
        // to Optional.
        Event event = getGson().fromJson(mSharedPref.getString(eventId, null), Event.class);
        return new Optional<>(event);
    }

    public Optional<Event> extractEvent(String eventId) {
        Event event = getGson().fromJson(mSharedPref.getString(eventId, null), Event.class);
        // Removal happens after parsing, so the record is gone even if it was absent or parsed to
        // null.
        removeEvent(eventId);
        return new Optional<>(event);
    }

    private Gson getGson() {
        if (mGson == null) {
            // The adapter controls how Event is written and read, so saveEvent and getEvent must
            // use this same instance.
            EventAdapter eventAdapter = new EventAdapter();
            mGson = new GsonBuilder()
                    .registerTypeAdapter(Event.class, eventAdapter)
                    .create();
        }
        return mGson;
    }
}
