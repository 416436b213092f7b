/*
 * Mutable pet memory: summary text, current and archived history events, long-term memory items, a
 * serial counter starting at 1, and images by string key.
 */
package com.galderen.ai.data.remote.api

data class PetState(
    var historySummary: String = "",
    val historyEvents: MutableList<PetHistoryEvent> = mutableListOf(),
    val longTermMemory: MutableList<PetMemoryItem> = mutableListOf(),
    val archivedEvents: MutableList<PetHistoryEvent> = mutableListOf(),
    var memorySerial: Int = 1,
    val imageRegistry: MutableMap<String, ImageRecord> = mutableMapOf()
)
