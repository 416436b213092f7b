/*
 * A login reply in which type and message may both be absent, so each defaults to null.
 */
package com.galderen.ai.data.remote.api

data class LoginResponse(
    val type: String? = null,
    val message: String? = null
)
