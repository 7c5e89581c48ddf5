package com.lorrafen.lifecycle.utils

/**
 * Walks from the last index down to 0; an empty map calls nothing.
 */
inline fun <K, V> LinkedMap<K, V>.forEachReversed(action: (key: K, value: V) -> Unit) {
    for (index in (size - 1) downTo 0) {
        action(keyAt(index), valueAt(index))
    }
}
