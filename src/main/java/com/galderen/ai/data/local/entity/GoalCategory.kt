package com.galderen.ai.data.local.entity

/**
 * 目标分类
 */
enum class GoalCategory {
    /**
     * Eight fixed categories, then CUSTOM for user-defined goals.
     */
    POWER,       // 力量（修为、实力）
    EMPIRE,      // 权势（势力、地位）
    LOVE,        // 情感（爱情、友谊）
    WEALTH,      // 财富（资源、宝物）
    KNOWLEDGE,   // 知识（真相、秘密）
    REVENGE,     // 复仇（仇恨、不公）
    REDEMPTION,  // 救赎（内心、关系）
    EXPLORATION, // 探索（冒险、未知）
    CUSTOM       // 自定义
}
