/*
 * Enumerates the five states a goal can be in, in fixed declaration order.
 */
package com.galderen.ai.data.local.entity

// Статус цели
enum class GoalStatus {
    ACTIVE,
    COMPLETED,
    FAILED,
    ABANDONED,
    PAUSED
}
