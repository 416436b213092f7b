package com.galderen.ai.doll.positioning

/**
 * 身份定位切换事件
 */
data class PositioningSwitchEvent(
    val fromPositioning: DollPositioning,
    val toPositioning: DollPositioning,
    val reason: String,
    val timestamp: Long = System.currentTimeMillis()
)
