/*
 * A serializable snapshot of stored state; every property has a default, so JSON lacking any key
 * still decodes, and memorySerial starts at 1.
 */
package com.galderen.ai.data.remote.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PersistedState(
    @SerialName("updated_at") val updatedAt: String = "",
    @SerialName("history_summary") val historySummary: String = "",
    @SerialName("history_events") val historyEvents: List<PetHistoryEvent> = emptyList(),
    @SerialName("long_term_memory") val longTermMemory: List<PetMemoryItem> = emptyList(),
    @SerialName("archived_events") val archivedEvents: List<PetHistoryEvent> = emptyList(),
    @SerialName("memory_serial") val memorySerial: Int = 1,
    @SerialName("image_registry") val imageRegistry: Map<String, ImageRecord> = emptyMap(),
)
