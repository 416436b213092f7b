/*
 * Login result wrapper with a code, an optional message and nullable data, all defaulted.
 */
package com.galderen.ai.data.remote.api

data class NewLoginResponse(
    val code: Int = 0,
    val message: String? = null,
    val data: NewLoginData? = null
)
