/*
 * Describes one choice step; minCount, fromPool, atLevel and priority have defaults, while
 * poolType must always be given.
 */
package com.galderen.ai.dnd.data

data class ChoiceRequest(
    val stepId: String,
    val label: String,
    val description: String,
    val count: Int,
    val minCount: Int = 1,
    val fromPool: List<String> = emptyList(),
    val poolType: PoolType,
    val atLevel: Int = 1,
    val priority: Int = 0
)
