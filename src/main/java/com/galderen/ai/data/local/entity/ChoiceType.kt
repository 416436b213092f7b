package com.galderen.ai.data.local.entity

/**
 * Reordering or renaming constants changes their ordinals or name strings.
 */
enum class ChoiceType {
    DIALOGUE,    // 对话选择
    ACTION,      // 行动选择
    MORAL,       // 道德决策
    COMBAT,      // 战斗选择
    STRATEGIC    // 战略决策
}
