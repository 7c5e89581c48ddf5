package com.lorrafen.analytics.event

import android.os.Bundle

/**
 * T is the implementing builder, and every setter returns it so calls chain without casts. An enum
 * key should act like its String name; CustomEvent.Builder uses Enum.name.
 */
interface BuilderApi<T> {

    /**
     * Adds data to builder by key-value
     */
    fun set(key: String, value: Int): T

    /**
     * Adds data to builder by key-value
     */
    fun set(key: Enum<*>, value: Int): T

    /**
     * Adds data to builder by key-value
     */
    fun set(key: String, value: Double): T

    /**
     * Adds data to builder by key-value
     */
    fun set(key: Enum<*>, value: Double): T

    /**
     * Adds data to builder by key-value
     */
    fun set(key: String, value: Float): T

    /**
     * Adds data to builder by key-value
     */
    fun set(key: Enum<*>, value: Float): T

    /**
     * Adds data to builder by key-value
     */
    fun set(key: String, value: Boolean): T

    /**
     * Adds data to builder by key-value
     */
    fun set(key: Enum<*>, value: Boolean): T

    /**
     * Adds data to builder by key-value
     */
    fun set(key: String, value: Long): T

    /**
     * Adds data to builder by key-value
     */
    fun set(key: Enum<*>, value: Long): T

    /**
     * Adds data to builder by key-value
     */
    fun set(key: String, value: Any?): T

    /**
     * Adds data to builder by key-value
     */
    fun set(key: Enum<*>, value: Any?): T

    /**
     * Adds data from map
     */
    fun set(data: Map<String, Any?>): T

    /**
     * Adds data to builder
     */
    fun set(data: Bundle): T
}
