package com.lorrafen.rx

/**
 * Wrapper around a value that may be null.
 */
class Optional<M>(private val optional: M?) {

    fun isEmpty(): Boolean {
        // Empty exactly when the wrapped value is null, in which case get returns null.
        return optional == null
    }

    fun get(): M? {
        return optional
    }
}
