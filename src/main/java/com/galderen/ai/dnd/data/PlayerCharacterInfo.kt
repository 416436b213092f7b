/*
 * Holds a player character's name, race, class and background, with personality, backstory, status
 * and relationships defaulting to empty.
 */
package com.galderen.ai.dnd.data

data class PlayerCharacterInfo(
    val name: String,
    val race: String,
    val characterClass: String,
    val background: String,
    val personality: String = "",
    val backstory: String = "",
    val currentStatus: String = "",
    val relationships: Map<String, String> = emptyMap()
)
