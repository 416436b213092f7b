/*
 * Describes one location's text details; the list fields, firstAppearance and currentStatus
 * default to empty, so callers may omit them.
 */
package com.galderen.ai.dnd.data

data class LocationInfo(
    val id: String,
    val name: String,
    val type: String,
    val description: String,
    val atmosphere: String,
    val notableFeatures: List<String> = emptyList(),
    val inhabitants: List<String> = emptyList(),
    val secrets: List<String> = emptyList(),
    val connections: List<String> = emptyList(),
    val firstAppearance: String = "",
    val currentStatus: String = ""
)
