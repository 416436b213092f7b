/*
 * Reports whether an initialization call succeeded, along with a server-supplied message.
 */
package com.galderen.ai.data.remote.api

data class InitializeResponse(
    val success: Boolean,
    val message: String
)
