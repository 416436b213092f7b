/*
 * Status values for a UserTask, whose rows default to PENDING.
 */
package com.galderen.ai.data.local.entity

enum class TaskStatus {
    PENDING,
    COMPLETED,
    CLAIMED
}
