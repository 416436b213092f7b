/*
 * Only category has a default, "general"; action, targetId and content must be given.
 */
package com.galderen.ai.data.remote.api

data class MemoryAction(
    val action: String,
    val targetId: String,
    val content: String,
    val category: String = "general"
)
