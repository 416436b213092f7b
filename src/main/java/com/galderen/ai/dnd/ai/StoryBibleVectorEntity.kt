package com.galderen.ai.dnd.ai

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Локальное представление сущности в библии с embedding.
 */
@Entity(tableName = "story_bible_vectors")
data class StoryBibleVectorEntity(
    @PrimaryKey
    val id: String,
    val storyId: String,
    val entityType: String,
    val entityLabel: String,
    val text: String,
    val vectorJson: String,
    val updatedAt: Long,
)
