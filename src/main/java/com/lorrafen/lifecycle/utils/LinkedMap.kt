/*
 * Wraps LinkedHashMap to add reads by position. keyAt and valueAt walk the entries from the start
 * and throw IndexOutOfBoundsException for an index outside 0 until size.
 */
package com.lorrafen.lifecycle.utils

/**
 * Map that keeps its entries in insertion order and reads them by index; putting an existing key
 * replaces its value in place.
 */
class LinkedMap<K, V> {

    private val map = LinkedHashMap<K, V>()

    val size: Int
        get() = map.size

    fun put(key: K, value: V) {
        map[key] = value
    }

    fun remove(key: K): V? = map.remove(key)

    operator fun get(key: K): V? = map[key]

    fun keyAt(index: Int): K = map.keys.elementAt(index)

    fun valueAt(index: Int): V = map.values.elementAt(index)
}

/**
 * Walks from the last index down to 0; an empty map calls nothing.
 */
inline fun <K, V> LinkedMap<K, V>.forEachReversed(action: (key: K, value: V) -> Unit) {
    // Going from the end down lets action remove the current entry without shifting the indices
    // still to visit.
    for (index in (size - 1) downTo 0) {
        action(keyAt(index), valueAt(index))
    }
}
