/*
 * Exposes whether the Firebase config flag is switched on.
 */
package com.lorrafen.config.firebase.config

internal interface FirebaseRemoteConfig {
    val isEnabled: Boolean
}
