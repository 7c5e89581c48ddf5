/*
 * An immutable holder for the parsed flag, with data-class equality.
 */
package com.lorrafen.config.firebase.config

internal data class FirebaseRemoteConfigImpl(override val isEnabled: Boolean) : FirebaseRemoteConfig
