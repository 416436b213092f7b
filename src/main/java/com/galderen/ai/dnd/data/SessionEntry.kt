/*
 * Records one session's number, timestamp, summary, key events and decisions; new characters,
 * locations, rewards and cliffhanger default to empty.
 */
package com.galderen.ai.dnd.data

data class SessionEntry(
    val sessionNumber: Int,
    val timestamp: Long,
    val summary: String,
    val keyEvents: List<String>,
    val decisions: List<String>,
    val newCharacters: List<String> = emptyList(),
    val newLocations: List<String> = emptyList(),
    val rewards: List<String> = emptyList(),
    val cliffhanger: String = ""
)
