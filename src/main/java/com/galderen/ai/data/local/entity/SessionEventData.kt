/*
 * Immutable session event record typed by SessionEventType, with a nullable location and an Int
 * significance that nothing here bounds.
 */
package com.galderen.ai.data.local.entity

data class SessionEventData(
    val id: String,
    val timestamp: Long,
    val type: SessionEventType,
    val description: String,
    val participants: List<String>,
    val location: String?,
    val significance: Int
)
