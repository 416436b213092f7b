package com.galderen.ai.data.model

import kotlinx.serialization.Serializable

/**
 * 可用对话模型（/backend/models/available），缓存为 files/available_models.json
 */
@Serializable
data class AvailableModel(
    val modelId: String,
    val displayName: String,
    val minVipLevel: Int = 0
)
