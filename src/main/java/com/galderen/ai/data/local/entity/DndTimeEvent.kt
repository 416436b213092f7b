package com.galderen.ai.data.local.entity

import androidx.room.ColumnInfo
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
    @ColumnInfo(name = "story_id")
    val storyId: String,

    // 發生時的真實世界時間戳（毫秒）
    @ColumnInfo(name = "real_timestamp")
    val realTimestamp: Long,

    // 發生後的遊戲世界時間戳（秒）
    @ColumnInfo(name = "game_timestamp")
    val gameTimestamp: Long,

    // 之前的遊戲世界時間戳（秒）
    @ColumnInfo(name = "previous_game_time")
    val previousGameTime: Long,

    // 時間經過的秒數
    @ColumnInfo(name = "time_passed_seconds")
    val timePassedSeconds: Int,

    // 觸發事件的行動描述
    @ColumnInfo(name = "trigger_action")
    val triggerAction: String,

    // 時間經過的描述
    @ColumnInfo(name = "time_description")
    val timeDescription: String?,

    // 敘事影響描述
    @ColumnInfo(name = "narrative_impact")
    val narrativeImpact: String?,

    // NPC 移動信息（JSON 格式）
    @ColumnInfo(name = "npc_movement_json")
    val npcMovementJson: String?,

    // 世界變化（JSON 格式）
    @ColumnInfo(name = "world_changes_json")
    val worldChangesJson: String?,

    // 觸發的事件列表（JSON 格式）
    @ColumnInfo(name = "triggered_events_json")
    val triggeredEventsJson: String?
)
