/*
 * Key-value storage over one private SharedPreferences file whose name the subclass supplies.
 * Subclasses read values either once through the get overloads or as RxSharedPreferences
 * observables through getRx, and write with save and remove. Every key passes through getKeyName
 * first, so overriding it renames all stored keys consistently. Writes use apply, while clear uses
 * commit.
 */
package com.lorrafen.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.f2prateek.rx.preferences2.RxSharedPreferences;

import io.reactivex.Observable;

import java.util.Set;

/**
 * Simple wrapper over SharedPreferences
 */
@Deprecated
public abstract class BaseSettings {

    protected final Context mContext;
    protected final SharedPreferences mSharedPref;
    protected final RxSharedPreferences mRxPref;

    /**
     * getSettingsName is called from this constructor, before subclass constructors run, so it
     * must not depend on subclass fields.
     */
    protected BaseSettings(Context _context) {
        mContext = _context;
        mSharedPref = _context.getSharedPreferences(getSettingsName(), Context.MODE_PRIVATE);
        // RxSharedPreferences wraps the same SharedPreferences instance, so values written by save
        // show up in getRx observables.
        mRxPref = RxSharedPreferences.create(mSharedPref);
    }

    protected abstract String getSettingsName();

    /**
     * Each getRx observable emits the current value on subscription and again after the key
     * changes in this preferences file, falling back to defaultValue when the key is missing.
     */
    protected Observable<String> getRx(final String key, final String defaultValue) {
        return mRxPref
                .getString(getKeyName(key), defaultValue)
                .asObservable();
    }

    /**
     * Missing keys read as the empty string, matching get(String).
     */
    protected Observable<String> getRx(final String key) {
        return mRxPref
                .getString(getKeyName(key), "")
                .asObservable();
    }

    protected Observable<Integer> getRx(final String key, final int defaultValue) {
        return mRxPref
                .getInteger(getKeyName(key), defaultValue)
                .asObservable();
    }

    protected Observable<Long> getRx(final String key, final long defaultValue) {
        return mRxPref
                .getLong(getKeyName(key), defaultValue)
                .asObservable();
    }

    protected Observable<Boolean> getRx(final String key, final boolean defaultValue) {
        return mRxPref
                .getBoolean(getKeyName(key), defaultValue)
                .asObservable();
    }

    protected Observable<Set<String>> getRx(final String key, final Set<String> defaultValue) {
        return mRxPref
                .getStringSet(getKeyName(key), defaultValue)
                .asObservable();
    }

    /**
     * apply updates the in-memory value at once and persists to disk asynchronously, so a read
     * right after save sees the new value.
     */
    protected void save(final String key, final String value) {
        final SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString(
                getKeyName(key),
                value
        );
        editor.apply();
    }

    protected void save(final String key, final int value) {
        final SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putInt(
                getKeyName(key),
                value
        );
        editor.apply();
    }

    protected void save(final String key, final long value) {
        final SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putLong(
                getKeyName(key),
                value
        );
        editor.apply();
    }

    protected void save(final String key, final boolean value) {
        final SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putBoolean(
                getKeyName(key),
                value
        );
        editor.apply();
    }

    protected void save(final String key, final Set<String> value) {
        final SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putStringSet(
                getKeyName(key),
                value
        );
        editor.apply();
    }

    protected void remove(final String key) {
        final SharedPreferences.Editor editor = mSharedPref.edit();
        editor.remove(getKeyName(key));
        editor.apply();
    }

    /**
     * Reads go straight to SharedPreferences; a value of another type stored under the same key
     * makes the platform throw ClassCastException.
     */
    protected String get(final String key, final String defaultValue) {
        return mSharedPref.getString(
                getKeyName(key),
                defaultValue
        );
    }

    protected String get(final String key) {
        return mSharedPref.getString(
                getKeyName(key),
                ""
        );
    }

    protected int get(final String key, final int defaultValue) {
        return mSharedPref.getInt(
                getKeyName(key),
                defaultValue
        );
    }

    protected long get(final String key, final long defaultValue) {
        return mSharedPref.getLong(
                getKeyName(key),
                defaultValue
        );
    }

    protected boolean get(final String key, final boolean defaultValue) {
        return mSharedPref.getBoolean(
                getKeyName(key),
                defaultValue
        );
    }

    protected Set<String> get(final String key, final Set<String> defaultValue) {
        return mSharedPref.getStringSet(
                getKeyName(key),
                defaultValue
        );
    }

    /**
     * commit blocks until the file is written, unlike the apply used by save and remove, and its
     * boolean result is ignored.
     */
    public void clear() {
        mSharedPref.edit().clear().commit();
    }

    /**
     * Might be overridden in subclass to return another key name
     *
     * @param key key
     * @return input key
     */
    protected String getKeyName(final String key) {
        // Identity by default; save, remove, get and getRx all pass keys through this mapping.
        return key;
    }
}
