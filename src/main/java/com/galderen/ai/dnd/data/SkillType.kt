package com.galderen.ai.dnd.data

// 技能类型枚举
enum class SkillType {
    /**
     * Each value is a distinct kind, not a combinable flag.
     */
    MAGIC,      // 魔法
    PHYSICAL,   // 体技
    COOLDOWN,   // 冷却
    PASSIVE     // 被动
}
