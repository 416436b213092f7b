/*
 * Carries one task's display values, keeping the raw type and status enums beside their ready-made
 * text labels.
 */
package com.galderen.ai.ui.viewmodels

import com.galderen.ai.data.local.entity.TaskStatus
import com.galderen.ai.data.local.entity.TaskType

/**
 * Progress and target are kept as separate counts, and canClaim is its own field rather than
 * worked out from them here.
 */
data class TaskItemUiState(
    val taskId: String,
    val title: String,
    val taskTypeLabel: String,
    val conditionDescription: String,
    val reward: Int,
    val taskType: TaskType,
    val status: TaskStatus,
    val progress: Int,
    val targetCount: Int,
    val canClaim: Boolean,
    val iconType: String,
    val expiresAt: Long?
)
