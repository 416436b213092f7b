package com.galderen.ai.data.remote.api

/**
 * Only requestImageIds may be left out, and it then defaults to an empty
 * list.
 */
data class NormalizedTurn(
    val response: String,
    val rawResponse: String,
    val messageQueue: List<MessageQueueItem>,
    val memoryAction: MemoryAction,
    val requestImageIds: List<String> = emptyList()
)
