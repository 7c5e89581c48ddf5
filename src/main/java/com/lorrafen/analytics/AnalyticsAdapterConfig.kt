/*
 * Gives an adapter a mutable, nullable configuration whose type is AdapterConfigT.
 */
package com.lorrafen.analytics

internal interface AnalyticsAdapterConfig<AdapterConfigT> {

    var config: AdapterConfigT?
}
