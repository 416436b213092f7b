/*
 * Immutable snapshot of the current scene, the player location, active NPCs, pending events,
 * quests and string-keyed boolean story flags.
 */
package com.galderen.ai.data.local.entity

data class StoryStateData(
    val currentScene: String,
    val playerLocation: String,
    val activeNPCs: List<String>,
    val pendingEvents: List<PendingEventData>,  // Ожидающие события
    val currentQuests: List<QuestData>,
    val storyFlags: Map<String, Boolean>
)
