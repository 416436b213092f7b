/*
 * Shared reply for every phone-change call; code defaults to 0, both strings to null.
 */
package com.galderen.ai.data.remote.api

data class PhoneChangeResponse(
    val code: Int = 0,
    val message: String? = null,
    val canChangeAfter: String? = null
)
