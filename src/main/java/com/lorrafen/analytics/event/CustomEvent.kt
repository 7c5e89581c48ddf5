/*
 * Pairs an event with its delivery settings, so one object answers both Event and EventInfo calls
 * by delegating to its two parts. The Builder collects key-value data into a Bundle, plus
 * services, an adjust token and GDPR and aggregate flags. build() then wraps them in EventImpl and
 * EventInfoImpl. The companion build takes any name, turns it into a string and applies a
 * configuration block before building.
 */
package com.lorrafen.analytics.event

import android.os.Bundle
import com.lorrafen.analytics.AnalyticsEventConsumer

data class CustomEvent(
    val event: Event,
    val eventInfo: EventInfo
) : Event by event, EventInfo by eventInfo {

    /**
     * True only when the services set contains this exact name.
     */
    fun hasService(service: String?) = services.contains(service)

    // Delegation would send the wrapped event, without its info.
    override fun send(consumer: AnalyticsEventConsumer) = consumer.onEvent(this)

    /**
     * Every setter returns this builder so calls chain, and a later value for the same key
     * overwrites the earlier one.
     */
    class Builder @JvmOverloads constructor(
        private val name: String,
        private val data: Bundle = Bundle(),
        private val services: MutableSet<String> = mutableSetOf(),
        private var adjustToken: String? = null,
        private var gdprEvent: Boolean = false,
        private var aggregate: Boolean = false
    ) : BuilderApi<Builder> {

        /**
         * Adds service to event info
         */
        fun setService(service: String) = apply {
            // Replaces rather than adds, so any service set earlier is dropped.
            setServices(service)
        }

        /**
         * Adds services to event info
         */
        fun setServices(services: Set<String>) = apply {
            // The set is cleared before adding, so each call replaces the whole set.
            this.services.clear()
            this.services.addAll(services)
        }

        /**
         * Adds services to event info
         */
        fun setServices(vararg services: String) = apply {
            this.services.clear()
            this.services.addAll(services)
        }

        /**
         * Marks event GDPR related or not
         */
        fun setGdpr(gdprEvent: Boolean) = apply {
            this.gdprEvent = gdprEvent
        }

        /**
         * Marks event for aggregation
         */
        fun aggregate(aggregate: Boolean) = apply {
            this.aggregate = aggregate
        }

        /**
         * Adds adjust token to event info
         */
        fun setAdjustToken(adjustToken: String?) = apply {
            this.adjustToken = adjustToken
        }

        override fun set(key: String, value: Int) = apply {
            data.putInt(key, value)
        }

        // Enum keys are stored under the constant's name; for example, a constant LEVEL becomes
        // the key "LEVEL".
        override fun set(key: Enum<*>, value: Int) =
            set(key.name, value)

        override fun set(key: String, value: Double) = apply {
            data.putDouble(key, value)
        }

        override fun set(key: Enum<*>, value: Double) =
            set(key.name, value)

        override fun set(key: String, value: Float) = apply {
            data.putFloat(key, value)
        }

        override fun set(key: Enum<*>, value: Float) =
            set(key.name, value)

        override fun set(key: String, value: Boolean) = apply {
            data.putBoolean(key, value)
        }

        override fun set(key: Enum<*>, value: Boolean) =
            set(key.name, value)

        override fun set(key: String, value: Long) = apply {
            data.putLong(key, value)
        }

        override fun set(key: Enum<*>, value: Long) =
            set(key.name, value)

        override fun set(key: String, value: Any?) = apply {
            // Stored as text via toString(), so a null value becomes the string "null".
            data.putString(key, value.toString())
        }

        override fun set(key: Enum<*>, value: Any?) =
            set(key.name, value)

        // Every entry goes through the Any? overload, so numbers arrive as strings; for example, 5
        // becomes "5".
        override fun set(data: Map<String, Any?>) = apply {
            data.forEach { (key, value) ->
                set(key, value)
            }
        }

        override fun set(data: Bundle) = apply {
            // Each entry is read with getString, so only String values carry over as they are,
            // while other types read as null and are stored as "null".
            data.keySet().forEach { key ->
                set(key, data.getString(key))
            }
        }

        // Services hold whatever the last setService or setServices call left, and the token and
        // flags hold their last set values.
        fun build() = CustomEvent(
            event = EventImpl(name, data),
            eventInfo = EventInfoImpl(services, adjustToken, gdprEvent, aggregate)
        )
    }

    companion object {
        /**
         * The name is converted with toString(), and the block runs on the builder before build().
         */
        fun build(
            name: Any,
            block: (Builder.() -> Unit) = {}
        ): Event = Builder(name.toString()).apply { block() }.build()
    }
}
