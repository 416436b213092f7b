/*
 * Login body carrying an account and password, both required and non-null.
 */
package com.galderen.ai.data.remote.api

data class NewLoginRequest(
    val account: String,
    val password: String
)
