package com.galderen.ai.dnd.ai

/**
 * EXP变化反馈数据
 */
data class ExpFeedbackData(
    val action: String,
    val value: Int,
    val currentTotal: Int,
    val nextLevel: String
)
