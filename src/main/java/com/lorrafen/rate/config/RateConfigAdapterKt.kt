@file:JvmName("RateConfigAdapterKt")

package com.lorrafen.rate.config

/**
 * Key of the rate config node, at the root or inside ADS_CONFIG_NODE.
 */
internal const val RATE_CONFIG_NODE = "rate"
internal const val ADS_CONFIG_NODE = "ads1"
