/*
 * Plain data holder, not a Room entity, for one triggered event.
 */
package com.galderen.ai.data.local.entity

data class TriggeredEventData(
    val eventId: String,
    val eventType: String,
    val description: String,
    val severity: Int
)
