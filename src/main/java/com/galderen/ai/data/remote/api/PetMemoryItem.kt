/*
 * Serializable memory item; absent keys decode to empty strings, and JSON updated_at maps to
 * updatedAt.
 */
package com.galderen.ai.data.remote.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PetMemoryItem(
    val id: String = "",
    val content: String = "",
    @SerialName("updated_at") val updatedAt: String = ""
)
