package com.galderen.ai.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * D&D 時間事件表
 *
 * 職責：
 * - 記錄每個會話的時間流逝
 * - 追蹤時間對故事和 NPC 的影響
 */
@Entity(tableName = "dnd_time_events")
data class DndTimeEvent(
    // 事件 ID
    @PrimaryKey
    val id: String = UUID.randomUUID().toString(),

    // 所屬故事 ID
    val storyId: String,

    // 發生時的真實世界時間戳（毫秒）
    val realTimestamp: Long,

    // 發生後的遊戲世界時間戳（秒）
    val gameTimestamp: Long,

    // 之前的遊戲世界時間戳（秒）
    val previousGameTime: Long,

    // 時間經過的秒數
    val timePassedSeconds: Int,

    // 觸發事件的行動描述
    val triggerAction: String,

    // 時間經過的描述
    val timeDescription: String?,

    // 敘事影響描述
    val narrativeImpact: String?,

    // NPC 移動信息（JSON 格式）
    val npcMovementJson: String?,

    // 世界變化（JSON 格式）
    val worldChangesJson: String?,

    // 觸發的事件列表（JSON 格式）
    val triggeredEventsJson: String?
)
