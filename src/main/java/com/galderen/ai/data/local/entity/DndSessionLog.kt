package com.galderen.ai.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * 游戏会话日志
 * 记录每次游戏的关键数据：抛骰结果、事件、玩家选择、关键时间戳
 */
@Entity(tableName = "dnd_session_logs")
data class DndSessionLog(
    @PrimaryKey
    val id: String = UUID.randomUUID().toString(),
    val storyId: String,

    val sessionNumber: Int,
    val realTimestamp: Long,
    val gameTime: String,
    val gameTimestamp: Long,

    val eventsJson: String?,
    val diceRollsJson: String?,
    val playerChoicesJson: String?,

    val summary: String?
)
