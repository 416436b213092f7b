package com.galderen.ai.dnd.data

/**
 * 池子类型
 */
enum class PoolType {
    FEAT,           // 专长
    SKILL,          // 技能熟练
    TOOL,           // 工具熟练
    LANGUAGE,       // 语言
    CANTRIP,        // 戏法
    SPELL_LEVEL_1,  // 1环法术
    SPELL_LEVEL_2,  // 2环法术
    SPELL_LEVEL_3,  // 3环法术
    /**
     * Unlike the numbered spell pools, this one is not tied to a single spell level.
     */
    SPELL_ANY,      // 任意等级法术
    WEAPON,         // 武器
    ARMOR,          // 盔甲
    FIGHTING_STYLE, // 战斗风格
    MANEUVER        // 战技
}
