package com.galderen.ai.dnd.ai

/**
 * 规则查询数据
 */
data class RuleQueryData(
    val keyword: String,     // 查询的关键词
    val result: String       // 查询结果文本
)
