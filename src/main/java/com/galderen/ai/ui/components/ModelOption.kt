package com.galderen.ai.ui.components

/**
 * 模型数据类
 *
 * @param modelId 模型 ID
 * @param displayName 显示名称
 * @param minVipLevel 最小会员等级
 * @param isMemberOnly 是否仅限会员
 */
data class ModelOption(
    val modelId: String,
    val displayName: String,
    val minVipLevel: Int,
    val isMemberOnly: Boolean
)
