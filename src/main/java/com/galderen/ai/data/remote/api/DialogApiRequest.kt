/*
 * Carries a chat request: model, messages, temperature and optional output settings.
 */
package com.galderen.ai.data.remote.api

import com.google.gson.annotations.SerializedName

/**
 * Gson writes maxTokens and preferredModel under snake_case keys; other fields keep their names.
 */
data class DialogApiRequest(
    val model: String,
    val messages: List<ChatMessage>,
    val temperature: Double,
    val responseFormat: ResponseFormat? = null,
    @SerializedName("max_tokens") val maxTokens: Int? = null,
    @SerializedName("preferred_model") val preferredModel: String? = null
)
