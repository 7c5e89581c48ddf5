@file:JvmName("SessionSettingsKt")

package com.lorrafen.lifecycle.session

/**
 * Changing either key resets the persisted session counts to 0.
 */
internal const val PREF_NAME = "KVJ5VpNVXuKEA2pL"
internal const val PREF_SESSION_COUNT = "wemkePJ82HMtV4dE"
