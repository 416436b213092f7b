/*
 * Holds two float credit amounts and a Long expiry, all defaulting to zero.
 */
package com.galderen.ai.data.remote.api

data class UserCreditsDetailResponse(
    val credits: Float = 0f,
    val limitedCredits: Float = 0f,
    val limitedCreditsExpiry: Long = 0L
)
