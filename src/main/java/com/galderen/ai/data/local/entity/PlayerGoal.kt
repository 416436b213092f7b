/*
 * Room entity that stores one goal per row in player_goals, keyed by a random UUID string and
 * linked to its story through storyId. List-like fields such as NPC ids and keywords are plain
 * text defaulting to "[]", so readers must parse them.
 */
package com.galderen.ai.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * The storyId index speeds up queries for one story's goals. By default a new goal is ACTIVE, at
 * value 0 of a target of 1, and stamped with its creation time in milliseconds.
 */
@Entity(tableName = "player_goals", indices = [Index("storyId")])
data class PlayerGoal(
    @PrimaryKey
    val id: String = UUID.randomUUID().toString(),
    val storyId: String,
    val title: String,
    val description: String,
    val goalType: GoalType,
    val goalCategory: GoalCategory,
    val status: GoalStatus = GoalStatus.ACTIVE,
    val progress: Int = 0,
    val currentValue: Int = 0,
    val targetValue: Int = 1,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val completedAt: Long? = null,
    val deadline: Long? = null,
    val parentGoalId: String? = null,
    val relatedNpcIds: String = "[]",
    val relatedLocationIds: String = "[]",
    val rewardDescription: String? = null,
    val narrativeImportance: Int = 5,
    val keywords: String = "[]",
    val completionConditions: String = "[]"
)
