package com.galderen.ai.dnd.data

/**
 * Структурированное хранилище знаний о кампании.
 */
data class StoryBible(
    val worldBible: WorldBible = WorldBible(),
    val storyArc: StoryArc = StoryArc(),
    val characterCompendium: CharacterCompendium = CharacterCompendium(),
    val locationAtlas: LocationAtlas = LocationAtlas(),
    val sessionLog: SessionLog = SessionLog()
)
