package com.galderen.ai.data.local.entity

// Событие завершения цели
data class GoalCompletionEvent(
    val goalId: String,
    val goalTitle: String,
    val goalType: GoalType,
    val goalCategory: GoalCategory,
    val completionMessage: String,
    val reward: String? = null,
    val timestamp: Long = System.currentTimeMillis()
)
