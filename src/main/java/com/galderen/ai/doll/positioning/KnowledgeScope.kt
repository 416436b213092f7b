package com.galderen.ai.doll.positioning

/**
 * 知识范围枚举
 */
enum class KnowledgeScope {
    /**
     * Carried in PositioningConfig.knowledgeScope, one value per positioning's config.
     */
    ALL,        // 全知
    PARTY,      // 仅队伍信息
    SELF,       // 仅自己
    STORY       // 故事相关
}
