/*
 * Pairs one message text with a delay in whole seconds.
 */
package com.galderen.ai.data.remote.api

data class MessageQueueItem(
    val message: String,
    val delaySec: Int
)
