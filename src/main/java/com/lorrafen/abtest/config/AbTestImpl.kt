package com.lorrafen.abtest.config

/**
 * Data entity.
 */
data class AbTestImpl(
    override var name: String = "",
    override var group: String = "",
    override var events: List<ServerEvent> = emptyList()
) : AbTest
