package com.galderen.ai.data.remote.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let JSON lacking filePath or sent_at decode.
 */
@Serializable
data class ImageRecord(
    val imageId: String,
    val base64: String,
    val filePath: String = "",
    @SerialName("sent_at") val sentAt: String = ""
)
