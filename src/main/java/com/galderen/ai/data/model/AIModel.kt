package com.galderen.ai.data.model

/**
 * 模型选择器中的模型
 */
data class AIModel(
    val modelName: String,
    val displayName: String,
    val minVipLevel: Int = 0
)
