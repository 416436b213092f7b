/*
 * Closed set of three quest states: active, completed or failed.
 */
package com.galderen.ai.data.local.entity

enum class QuestStatus {
    ACTIVE, COMPLETED, FAILED
}
