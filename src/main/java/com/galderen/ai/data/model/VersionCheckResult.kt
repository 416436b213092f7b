/*
 * Envelope for a version check reply; absent JSON keys fall back to 0, empty text or null.
 */
package com.galderen.ai.data.model

import kotlinx.serialization.Serializable

@Serializable
data class VersionCheckResult(
    val code: Int = 0,
    val message: String = "",
    val data: VersionCheckResponse? = null
)
