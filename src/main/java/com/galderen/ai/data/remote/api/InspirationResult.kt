/*
 * Holds suggestions with their VCoin cost and balance, and error stays null unless a failure is
 * set.
 */
package com.galderen.ai.data.remote.api

data class InspirationResult(
    val suggestions: List<String>,
    val isAIGenerated: Boolean,
    val vcoinCost: Float,
    val remainingVCoin: Float,
    val error: InspirationError? = null
)
