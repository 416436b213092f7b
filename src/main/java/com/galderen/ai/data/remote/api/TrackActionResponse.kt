/*
 * Pairs a success flag with a non-null message string.
 */
package com.galderen.ai.data.remote.api

data class TrackActionResponse(
    val success: Boolean,
    val message: String
)
