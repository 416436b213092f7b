/*
 * Serializable history entry; absent keys decode to empty strings, and JSON image_id maps to
 * nullable imageId.
 */
package com.galderen.ai.data.remote.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PetHistoryEvent(
    val timestamp: String = "",
    val role: String = "",
    val content: String = "",
    @SerialName("image_id") val imageId: String? = null
)
