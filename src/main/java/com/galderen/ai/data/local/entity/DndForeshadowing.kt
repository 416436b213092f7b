/*
 * Stores one story's foreshadowing as a Room table row, covering where it was planted, its planned
 * and possible payoffs, and the payoff that actually happened.
 */
package com.galderen.ai.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * The id defaults to a random UUID string, status to "planted" and urgency to 5. List-like fields
 * are kept as nullable JSON text.
 */
@Entity(tableName = "dnd_foreshadowing")
data class DndForeshadowing(
    @PrimaryKey
    val id: String = UUID.randomUUID().toString(),
    val storyId: String,
    val description: String,
    val plantedIn: String?,
    val plantedScene: String?,

    val intendedPayoff: String?,
    val possiblePayoffsJson: String?,
    val payoffChapter: String?,
    val status: String = "planted",

    val urgency: Int = 5,
    val relatedNPCsJson: String?,
    val relatedItemsJson: String?,

    val actualPayoff: String?,
    val payoffScene: String?,
    val payoffTime: Long?
)
