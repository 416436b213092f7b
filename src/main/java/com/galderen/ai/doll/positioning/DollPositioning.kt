package com.galderen.ai.doll.positioning

/**
 * Doll 定位类型
 * 定义 Doll 在对话中的身份和角色
 */
enum class DollPositioning {
    /**
     * Every entry needs a branch in each exhaustive when of DollPositioningManager.
     */
    OMNISCIENT,  // 全知型 - 旁观者，知道一切
    COMPANION,   // 伙伴型 - 与 PC 同行
    LIMITED,     // 有限型 - 特定领域专家
    NARRATOR     // 旁白型 - 跑团专用 DM
}
