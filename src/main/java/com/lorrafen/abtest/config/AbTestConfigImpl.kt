/*
 * Mutable holder that the config deserializer fills; abTests stays empty when no "ab_groups" array
 * was read.
 */
package com.lorrafen.abtest.config

/**
 * Data entity.
 */
class AbTestConfigImpl : AbTestConfig {

    override var abTests: Map<String, AbTest> = emptyMap()

    override fun toString(): String = "AbTestConfigImpl(abTests=$abTests)"
}
