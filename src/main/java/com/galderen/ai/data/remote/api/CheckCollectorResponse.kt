/*
 * Collector check reply with a success flag and message text.
 */
package com.galderen.ai.data.remote.api

data class CheckCollectorResponse(val success: Boolean, val message: String)
