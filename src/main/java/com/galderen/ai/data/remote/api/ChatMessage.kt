/*
 * One chat turn: a role string and content of any type.
 */
package com.galderen.ai.data.remote.api

data class ChatMessage(
    val role: String,
    val content: Any
)
