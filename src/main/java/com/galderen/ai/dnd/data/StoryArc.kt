/*
 * Immutable campaign plot state with chapter summaries and open story threads.
 */
package com.galderen.ai.dnd.data

/**
 * updatedAt defaults to construction time in epoch milliseconds; copy() keeps the old value unless
 * a new one is passed.
 */
data class StoryArc(
    val mainPlot: String = "",
    val currentAct: String = "",
    val chapters: List<ChapterSummary> = emptyList(),
    val foreshadowing: List<String> = emptyList(),
    val unresolvedPlots: List<String> = emptyList(),
    val majorTwists: List<String> = emptyList(),
    val updatedAt: Long = System.currentTimeMillis()
)
