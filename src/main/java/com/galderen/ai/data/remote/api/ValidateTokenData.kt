/*
 * Token check payload; defaults mean an invalid token with no user id or reason.
 */
package com.galderen.ai.data.remote.api

data class ValidateTokenData(
    val valid: Boolean = false,
    val userId: Int? = null,
    val reason: String? = null,
)
