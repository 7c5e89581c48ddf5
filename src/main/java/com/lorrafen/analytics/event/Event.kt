/*
 * Events are built as a name plus a Bundle of parameters and handed to an AnalyticsEventConsumer
 * through send. Builder writes each typed value straight into one Bundle, and build wraps that
 * same Bundle in an EventImpl. Enum keys are stored under their constant name. The companion build
 * turns any name into text with toString and runs the block on a fresh Builder.
 */
package com.lorrafen.analytics.event

import android.os.Bundle
import com.lorrafen.analytics.AnalyticsEventConsumer

/**
 * Common [Event] representation.
 */
interface Event {

    /**
     * Event name.
     */
    val name: String

    /**
     * Event data.
     */
    val data: Bundle

    /**
     * Is event has data.
     */
    val hasData: Boolean
        get() = data.size() > 0

    /**
     * Send this event to specific consumer.
     */
    fun send(consumer: AnalyticsEventConsumer) {
        consumer.onEvent(this)
    }

    /**
     * [Event] builder
     */
    class Builder @JvmOverloads constructor(private val name: String, private val data: Bundle = Bundle()) :
        BuilderApi<Builder> {

        /**
         * Each setter returns the builder through apply, so calls can be chained.
         */
        override fun set(key: String, value: Int): Builder = apply {
            data.putInt(key, value)
        }

        /**
         * Enum keys use the constant's name, so set(Key.A, 1) stores under "A".
         */
        override fun set(key: Enum<*>, value: Int): Builder = apply {
            set(key.name, value)
        }

        override fun set(key: String, value: Double): Builder = apply {
            data.putDouble(key, value)
        }

        override fun set(key: Enum<*>, value: Double): Builder = apply {
            set(key.name, value)
        }

        override fun set(key: String, value: Float): Builder = apply {
            data.putFloat(key, value)
        }

        override fun set(key: Enum<*>, value: Float): Builder = apply {
            set(key.name, value)
        }

        override fun set(key: String, value: Boolean): Builder = apply {
            data.putBoolean(key, value)
        }

        override fun set(key: Enum<*>, value: Boolean): Builder = apply {
            set(key.name, value)
        }

        override fun set(key: String, value: Long): Builder = apply {
            data.putLong(key, value)
        }

        override fun set(key: Enum<*>, value: Long): Builder = apply {
            set(key.name, value)
        }

        override fun set(key: String, value: Any?): Builder = apply {
            // A null value is stored as the text "null".
            data.putString(key, value.toString())
        }

        override fun set(key: Enum<*>, value: Any?): Builder = apply {
            set(key.name, value)
        }

        override fun set(data: Map<String, *>): Builder = apply {
            // Map values are typed as Any?, so every entry goes through the text setter and is
            // stored as a String.
            data.forEach { set(it.key, it.value) }
        }

        override fun set(data: Bundle) = apply {
            // Values that are not Strings are read by getString as null and stored as "null".
            data.keySet().forEach {
                set(it, data.getString(it))
            }
        }

        /**
         * Create event
         */
        fun build(): Event {
            // The event keeps the builder's Bundle, so later set calls on this builder also change
            // the built event.
            return EventImpl(name = name, data = data)
        }
    }

    companion object {

        fun build(name: Any, block: Builder.() -> Unit = {}): Event {
            // toString lets an enum or other object act as the event name.
            val builder = Builder(name.toString()).apply(block)
            return builder.build()
        }
    }
}
