/*
 * Room row for one rule chunk, holding its text, its vector as a JSON number array, comma-joined
 * keywords, a category label and the insert time.
 */
package com.galderen.ai.dnd.ai

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "rule_chunks")
data class RuleChunkEntity(
    @PrimaryKey
    val id: String,

    val content: String,              // 规则文本

    val vectorJson: String,           // 向量化存储为 JSON 格式

    val keywords: String,             // 规则关键词

    val category: String,             // 规则分类

    val createdAt: Long               // 创建时间戳
)
