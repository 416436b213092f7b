package com.galderen.ai.ui.components

/**
 * 物品详情（ItemDescriptions.getDetail 的结果）
 *
 * @param name 物品名
 * @param category 类型中文名，例如 "轻甲"、"消耗品·药水"
 * @param description 描述/背景故事
 * @param tags 标签，例如 "轻型"、"灵巧"
 * @param stats 数值说明，例如 "伤害: 1d6 | 重量: 2 | 价值: 5gp"；杂物为空
 */
data class ItemDetailInfo(
    val name: String,
    val category: String,
    val description: String,
    val tags: List<String>,
    val stats: String
)
