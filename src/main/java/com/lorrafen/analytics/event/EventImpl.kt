/*
 * Keeps the given name and Bundle as they are, without copying.
 */
package com.lorrafen.analytics.event

import android.os.Bundle

data class EventImpl(
    override val name: String,
    override val data: Bundle
) : Event
