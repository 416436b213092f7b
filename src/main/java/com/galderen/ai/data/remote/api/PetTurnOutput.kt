/*
 * One pet turn's result: reply, message queue, coin cost and balance; rawResponse defaults to
 * response, memoryAction to ("none","",""), image ids empty.
 */
package com.galderen.ai.data.remote.api

data class PetTurnOutput(
    val timestamp: String,
    val petName: String,
    val response: String,
    val messageQueue: List<MessageQueueItem>,
    val vcoinCost: Float,
    val remainingVCoin: Float,
    val rawResponse: String = response,
    val memoryAction: MemoryAction = MemoryAction("none", "", ""),
    val requestImageIds: List<String> = emptyList()
)
