/*
 * This adapter's path always starts at "extended_params" and then goes into the named parameter,
 * because init adds its node before create appends paramName.
 */
package com.lorrafen.config.adapters

class ConfigExtendedAdapter<T> private constructor(
    configClass: Class<T>
) : ConfigAdapter<T>(configClass = configClass) {

    companion object {
        fun create(configClass: Class<*>, paramName: String): ConfigExtendedAdapter<*> {
            val adapter = ConfigExtendedAdapter(configClass)
            adapter.addJsonNode(paramName)
            return adapter
        }
    }

    init {
        addJsonNode("extended_params")
    }
}
