package com.lorrafen.abtest.config

/**
 * Parsed from one ab_groups entry; absent fields stay empty.
 */
interface AbTest {

    /**
     * A/B test name.
     */
    val name: String

    /**
     * Targeted group name.
     */
    val group: String

    /**
     * A/B test events.
     */
    val events: List<ServerEvent>

}
