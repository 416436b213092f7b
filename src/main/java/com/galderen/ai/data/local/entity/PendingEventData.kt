/*
 * Immutable record of an event set to fire at triggerTime, with a severity.
 */
package com.galderen.ai.data.local.entity

data class PendingEventData(
    val id: String,
    val triggerTime: Long,
    val eventType: String,
    val description: String,
    val severity: Int
)
