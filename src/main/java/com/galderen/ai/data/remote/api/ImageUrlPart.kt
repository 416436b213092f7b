package com.galderen.ai.data.remote.api

/**
 * ContentPart 中的图片：url 为 data:image/jpeg;base64,… 形式
 */
data class ImageUrlPart(
    val url: String
)
