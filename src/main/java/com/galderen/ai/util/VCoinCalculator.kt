package com.galderen.ai.util

/**
 * Token & v-Coin Calculator Utility.
 * Estimates required tokens based on input text and translates those into v-Coin costs.
 */
object VCoinCalculator {

    // Standard baseline multiplier: 1 v-Coin = 2000 tokens total (input + output)
    private const val BASELINE_TOKENS_PER_VCOIN = 2000
    private const val MIN_VCOIN_COST = 1.03f

    data class EstimateDetails(
        val inputTokens: Int,
        val estimatedOutputTokens: Int,
        val estimatedCost: Float,
        val isMinCostApplied: Boolean
    )

    /**
     * Estimates tokens from input text: every character counts as one token,
     * with at least 1 token for non-blank text.
     */
    fun estimateTokens(text: String): Int {
        /**
         * Blank text yields zero tokens.
         */
        if (text.isBlank()) return 0
        
        var charCount = 0
        
        text.forEach { c ->
            if (c.code <= 127) {
                c.isLetterOrDigit()
            }
            charCount++
        }
        
        return maxOf(1, charCount)
    }

    /**
     * Estimates v-Coin cost, adjusted by a model multiplier.
     */
    fun estimateCost(inputText: String, modelMultiplier: Float = 1.0f): Float {
        val inputTokens = estimateTokens(inputText)
        // Output token length is estimated to be 2x input
        val totalTokens = inputTokens + (inputTokens * 2)
        // For example, 1000 characters give 1000 input plus 2000 output tokens, so 3000 / 2000 =
        // 1.5 v-Coins times the multiplier.
        val costRaw = (totalTokens.toFloat() / BASELINE_TOKENS_PER_VCOIN) * modelMultiplier
        // The floor means text under about 687 characters at multiplier 1.0 always costs 1.03, and
        // blank text costs 1.03 too.
        return maxOf(MIN_VCOIN_COST, costRaw)
    }

    /**
     * Validates if user has sufficient balance to execute the query.
     */
    fun hasSufficientBalance(inputText: String, currentBalance: Float, modelMultiplier: Float = 1.0f): Boolean {
        val estimatedCost = estimateCost(inputText, modelMultiplier)
        // A balance exactly equal to the estimate counts as sufficient.
        return currentBalance >= estimatedCost
    }

    /**
     * Builds a detailed estimate.
     */
    fun getEstimateDetails(inputText: String, modelMultiplier: Float = 1.0f): EstimateDetails {
        val inputTokens = estimateTokens(inputText)
        val outputTokens = inputTokens * 2
        val cost = estimateCost(inputText, modelMultiplier)
        // An exact float comparison works here because maxOf returns the constant itself whenever
        // the floor wins.
        return EstimateDetails(
            inputTokens = inputTokens,
            estimatedOutputTokens = outputTokens,
            estimatedCost = cost,
            isMinCostApplied = (cost == MIN_VCOIN_COST)
        )
    }
}
