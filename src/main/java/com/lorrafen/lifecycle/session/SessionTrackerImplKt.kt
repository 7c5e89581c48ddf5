@file:JvmName("SessionTrackerImplKt")

package com.lorrafen.lifecycle.session

/**
 * Handler message codes; they must not collide with each other.
 */
internal const val MSG_FINISH_SESSION: Int = 100500

internal const val MSG_DISPOSE_SCREEN_OBSERVABLE: Int = 100501

internal const val FINISH_SESSION_TIMEOUT: Long = 10_000L

internal const val DISPOSE_SCREEN_OBSERVABLE_TIMEOUT: Long = 3_000L
