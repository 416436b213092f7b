/*
 * Bundles suggested base scores with point totals and an explanation; isValid is fixed at
 * construction as pointsUsed at most 27.
 */
package com.galderen.ai.dnd.service

data class AttributeRecommendation(
    val baseScores: AbilityScores,
    val pointsUsed: Int,
    val pointsRemaining: Int,
    val explanation: String
) {
    val isValid: Boolean = pointsUsed <= 27
}
