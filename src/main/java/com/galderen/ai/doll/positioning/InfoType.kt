package com.galderen.ai.doll.positioning

/**
 * 信息类型枚举
 */
enum class InfoType {
    /**
     * Passed with a positioning and relation to DollPositioningManager.canAccessInfo.
     */
    PUBLIC,     // 公开信息
    PARTY,      // 队伍信息
    PERSONAL,   // 个人信息
    SECRET      // 秘密信息
}
