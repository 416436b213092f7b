package com.galderen.ai.dnd.data

/**
 * Represents a summary of a range of chapters
 */
data class ChapterSummary(
    val chapterRange: String,           // Диапазон глав
    val summary: String,                // Краткое саммари событий
    val keyEvents: List<String>,        // Ключевые события
    val characterDevelopment: String = "" // Изменения персонажа
)
