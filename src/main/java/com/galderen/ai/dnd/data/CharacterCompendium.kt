/*
 * Groups an optional player character with NPC and organization lists, all defaulting empty.
 */
package com.galderen.ai.dnd.data

data class CharacterCompendium(
    val playerCharacter: PlayerCharacterInfo? = null,
    val npcs: List<NpcInfo> = emptyList(),
    val organizations: List<String> = emptyList()
)
