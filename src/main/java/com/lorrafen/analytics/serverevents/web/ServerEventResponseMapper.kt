/*
 * Turns a server events payload into analytics events, dropping entries that cannot be built
 * instead of failing the whole list.
 */
package com.lorrafen.analytics.serverevents.web

import com.lorrafen.analytics.event.CustomEvent
import com.lorrafen.analytics.event.Event
import com.lorrafen.analytics.serverevents.web.dto.ServerEventDto
import com.lorrafen.analytics.serverevents.web.dto.ServerEventsDto

internal class ServerEventResponseMapper {

    fun map(dto: ServerEventsDto): List<Event> {
        return dto.events?.mapNotNull {
            mapEvent(it)
        } ?: emptyList()
    }

    private fun mapEvent(dto: ServerEventDto): Event? {
        // requireNotNull throws on a missing name or network, and runCatching turns that into
        // null. For example, three entries where one lacks a network give two events.
        return runCatching {
            CustomEvent.Builder(requireNotNull(dto.eventNameOrToken))
                .apply {
                    set(dto.params ?: emptyMap())
                    setService(requireNotNull(dto.network))
                }
                .build()
        }.getOrNull()
    }
}
