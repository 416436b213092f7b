package com.galderen.ai.data.remote.api

/**
 * vcoinCost and remainingVCoin are Floats, so fractional coin amounts are possible.
 */
data class DialogApiResponse(
    val content: String,
    val usage: TokenUsage,
    val vcoinCost: Float,
    val remainingVCoin: Float,
    val rawContent: String? = null,
    val model: String? = null,        // Явно указанная модель
    val actualModel: String? = null   // Актуальная модель, использованная API
)
