package com.galderen.ai.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * D&D 故事表
 *
 * @Entity 注解表示这是 Room 数据库的实体类
 * tableName 指定数据库表名
 *
 * 职责：
 * - 存储用户的独特 D&D 世界
 * - 追踪会话状态
 * - 支持会话持久化和恢复
 */
@Entity(tableName = "dnd_stories")
data class DndStory(
    // @PrimaryKey 标记主键
    // 使用 UUID 作为主键
    @PrimaryKey
    val id: String = UUID.randomUUID().toString(),

    // 关联的人偶 ID
    val dollId: String,

    // 关联的用户 ID
    val userId: String,

    // 人偶扮演的角色（"observer", "partner", "dm", "villain"）
    val dollRole: String? = null,

    // 故事标题
    val title: String,

    // 生成的故事脚本（超长文本）
    val storyScript: String?,

    // 当前所在的章节标识
    val currentChapter: String?,

    // 故事状态
    val storyState: String,

    // 世界聖经（JSON 格式的字符串）
    val worldBibleJson: String?,

    // 故事弧理线（JSON 格式的字符串）
    val storyArcJson: String?,

    // 游戏世界时间戳（秒）
    // 注意：这表示 D&D 世界中经过的游戏时间，不是真实世界时间
    val gameTimeSeconds: Long = 0L,

    // 显示时间
    val displayTime: String = "",

    // ===== 玩家目标追踪 =====
    // 玩家当前选择的目标描述
    val playerGoal: String? = null,

    // 目标类型，默认 null = 无已知目标
    val playerGoalType: String? = null,

    // 故事是否处于活跃状态
    val isActive: Boolean = true,

    // ===== 戰鬥持久化 =====
    // 戰鬥存檔 JSON
    val combatSaveDataJson: String? = null,

    // 建立時間戳（毫秒）
    val createdAt: Long = System.currentTimeMillis(),

    // 最後更新時間戳（毫秒）
    val updatedAt: Long = System.currentTimeMillis()
)
