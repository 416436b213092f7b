/*
 * Describes a non-player character by identity, race, occupation, personality, attitude and first
 * appearance, with status, secrets and plot hooks defaulting to empty.
 */
package com.galderen.ai.dnd.data

data class NpcInfo(
    val id: String,
    val name: String,
    val race: String,
    val occupation: String,
    val description: String,
    val personality: String,
    val attitude: String,
    val firstAppearance: String,
    val currentStatus: String = "",
    val secrets: List<String> = emptyList(),
    val plotHooks: List<String> = emptyList()
)
