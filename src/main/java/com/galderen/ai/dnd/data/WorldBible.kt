/*
 * Holds a world's setting text and factions; every field has a default, so it can be built with no
 * arguments.
 */
package com.galderen.ai.dnd.data

data class WorldBible(
    val worldName: String = "",
    val worldDescription: String = "",
    val majorFactions: List<FactionInfo> = emptyList(),
    val worldHistory: String = "",
    val magicSystem: String = "",
    val importantLore: List<String> = emptyList(),
    val createdAt: Long = System.currentTimeMillis()
)
