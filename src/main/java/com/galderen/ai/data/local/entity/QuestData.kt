/*
 * Immutable quest record: a string id, a title and a description, plus a QuestStatus value.
 */
package com.galderen.ai.data.local.entity

data class QuestData(
    val id: String,
    val title: String,
    val description: String,
    val status: QuestStatus
)
