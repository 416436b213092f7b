/*
 * Carries one message content part: a type tag with optional text or image.
 */
package com.galderen.ai.data.remote.api

data class ContentPart(
    val type: String,
    val text: String? = null,
    val image_url: ImageUrlPart? = null
)
