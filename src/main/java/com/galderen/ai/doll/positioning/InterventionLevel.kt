package com.galderen.ai.doll.positioning

/**
 * 干预程度枚举
 */
enum class InterventionLevel {
    /**
     * Carried in PositioningConfig.interventionLevel, one value per positioning's config.
     */
    NONE,       // 不干预
    HINT,       // 给出暗示
    GUIDE,      // 引导故事
    DIRECT      // 直接参与
}
