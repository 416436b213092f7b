package com.galderen.ai.doll.positioning

/**
 * 记忆深度枚举
 */
enum class MemoryDepth {
    /**
     * Carried in PositioningConfig.memoryDepth, one value per positioning's config.
     */
    NONE,       // 无记忆
    SESSION,    // 会话记忆
    STORY,      // 剧情记忆
    PERMANENT   // 永久记忆
}
