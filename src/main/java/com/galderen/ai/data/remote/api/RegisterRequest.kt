/*
 * Holds the phone number, password, repeated password and verification code sent to register an
 * account.
 */
package com.galderen.ai.data.remote.api

data class RegisterRequest(
    val phone: String,
    val password: String,
    val confirmPassword: String,
    val verificationCode: String
)
