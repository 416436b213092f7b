/*
 * Room entity storing one row per task in task_definitions, keyed by a caller-supplied taskId;
 * isActive defaults to true.
 */
package com.galderen.ai.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "task_definitions")
data class TaskDefinition(
    @PrimaryKey
    val taskId: String,
    val title: String,
    val description: String,
    val reward: Int,
    val taskType: TaskType,
    val targetCount: Int,
    val sortOrder: Int,
    val iconType: String,
    val isActive: Boolean = true
)
