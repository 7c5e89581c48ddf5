package com.lorrafen.abtest.config

/**
 * Empty map when the source JSON has no ab_groups array.
 */
interface AbTestConfig {

    /**
     * A/B tests keyed by their name.
     */
    val abTests: Map<String, AbTest>

}
