/*
 * Eighteen plain constants: fourteen standard conditions followed by four action states
 * (concentrating, dodging, dashing, helping), none carrying data.
 */
package com.galderen.ai.ui.components

/**
 * D&D 5e 状态（ConditionIcons 为每个状态提供图标、名称和颜色）
 *
 * 与 data.local.entity.ConditionType（任务目标的条件类型）无关。
 */
enum class ConditionType {
    BLINDED,
    CHARMED,
    DEAFENED,
    FRIGHTENED,
    GRAPPLED,
    INCAPACITATED,
    INVISIBLE,
    PARALYZED,
    PETRIFIED,
    POISONED,
    PRONE,
    RESTRAINED,
    STUNNED,
    UNCONSCIOUS,
    CONCENTRATING,
    DODGING,
    DASHING,
    HELPING
}
