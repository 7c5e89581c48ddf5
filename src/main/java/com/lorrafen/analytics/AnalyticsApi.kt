package com.lorrafen.analytics

import com.lorrafen.PublicApi

/**
 * The simplest interface for analytics events sending.
 * Event consumers are registered via
 * [registerConsumer]/[registerConsumers] methods.
 *
 * We can also set global custom event properties. They will be sent with every event.
 * The basic way to do it is:
 *
 * ```
 * Analytics.getInstance().setProperty("test", "1234")
 * ```
 */
@PublicApi
interface AnalyticsApi {

    /**
     * Set global property info, which will sent with every analytic event.
     * @param key Property name.
     * @param value Property value.
     */
    fun setProperty(key: String, value: Any?)

    /**
     * Register event consumer.
     * @param consumer Event consumer to register.
     */
    fun registerConsumer(consumer: AnalyticsEventConsumer)

    /**
     * Register event consumers.
     * @param consumers Event consumers to register.
     */
    fun registerConsumers(consumers: Set<AnalyticsEventConsumer>)

}
