/*
 * Reply to adding limited credits: success flag, float balance and expiry.
 */
package com.galderen.ai.data.remote.api

data class AddLimitedCreditsResponse(val success: Boolean, val limitedCredits: Float, val expiry: Long)
