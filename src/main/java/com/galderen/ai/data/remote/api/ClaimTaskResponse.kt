/*
 * Task claim reply; the reward is nullable and defaults to null.
 */
package com.galderen.ai.data.remote.api

data class ClaimTaskResponse(
    val success: Boolean,
    val reward: Int? = null,
    val message: String
)
