package com.galderen.ai.data.local.entity

/**
 * isActive defaults to true, so a definition is enabled unless it is explicitly turned off.
 */
data class TaskDefinition(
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
