package com.galderen.ai.dnd.ai

/**
 * Локальное представление сущности в библии с embedding.
 */
data class StoryBibleVectorEntity(
    val id: String,
    val storyId: String,
    val entityType: String,
    val entityLabel: String,
    val text: String,
    val vectorJson: String,
    val updatedAt: Long,
)
