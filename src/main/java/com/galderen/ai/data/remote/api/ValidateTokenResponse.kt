/*
 * Wraps a status code and optional message around an optional token check payload.
 */
package com.galderen.ai.data.remote.api

data class ValidateTokenResponse(
    val code: Int = 0,
    val message: String? = null,
    val data: ValidateTokenData? = null,
)
