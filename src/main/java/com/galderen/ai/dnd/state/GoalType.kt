package com.galderen.ai.dnd.state

/**
 * CUSTOM is only a tag; this enum stores no goal text.
 */
enum class GoalType {
    POWER,        // 力量
    EMPIRE,       // 帝国
    LOVE,         // 爱
    CUSTOM        // 自定义
}
