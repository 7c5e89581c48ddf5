/*
 * Pushes the map itself through an Rx subject after each mutating call. Observers therefore
 * receive the same live instance every time, not a snapshot. Calls that change nothing emit
 * nothing, except put.
 */
package com.lorrafen.ads.utils;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.HashMap;
import java.util.Map;

/**
 * HashMap that reports its changes: put, putAll, remove and clear emit the map when they change it.
 */
public class ObservableHashMap<K, V> extends HashMap<K, V> {

    /**
     * toSerialized lets writers on different threads call onNext without overlapping. transient
     * keeps the subject out of the map's Java serialization.
     */
    private final transient Subject<ObservableHashMap<K, V>> mChangeSubject =
            PublishSubject.<ObservableHashMap<K, V>>create().toSerialized();

    /**
     * Emits this map at once on subscribe, so a watcher also sees the current content, and again
     * after each change.
     */
    public Observable<ObservableHashMap<K, V>> asMapChangeObsevable() {
        return mChangeSubject.startWith(this);
    }

    @Override
    public V put(K key, V value) {
        // Emits even when the same value was already stored under the key.
        V previous = super.put(key, value);
        mChangeSubject.onNext(this);
        return previous;
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        super.putAll(m);
        if (!m.isEmpty()) {
            mChangeSubject.onNext(this);
        }
    }

    @Override
    public V remove(Object key) {
        // The key is checked before removing, because afterwards a key that held null and an
        // absent key both return null.
        boolean contained = containsKey(key);
        V previous = super.remove(key);
        if (contained) {
            mChangeSubject.onNext(this);
        }
        return previous;
    }

    @Override
    public void clear() {
        boolean wasEmpty = isEmpty();
        super.clear();
        if (!wasEmpty) {
            mChangeSubject.onNext(this);
        }
    }
}
