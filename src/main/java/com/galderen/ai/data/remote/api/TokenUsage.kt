/*
 * Holds prompt, completion and total token counts as integers.
 */
package com.galderen.ai.data.remote.api

data class TokenUsage(
    val promptTokens: Int,
    val completionTokens: Int,
    val totalTokens: Int
)
