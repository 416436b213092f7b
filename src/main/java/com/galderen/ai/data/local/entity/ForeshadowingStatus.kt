package com.galderen.ai.data.local.entity

/**
 * 伏笔状态枚举
 */
enum class ForeshadowingStatus {
    /**
     * A new ForeshadowingData starts as PLANTED unless another status is passed.
     */
    PLANTED,    // 已种植
    RECALLED,   // 已回收
    ABANDONED  // 废弃
}
