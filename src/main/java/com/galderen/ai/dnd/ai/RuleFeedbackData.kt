package com.galderen.ai.dnd.ai

/**
 * 规则反馈数据
 */
data class RuleFeedbackData(
    val type: String,
    val content: String      // 规则内容文本
)
