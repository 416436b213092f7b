/*
 * Request body carrying an integer amount of limited credits to add.
 */
package com.galderen.ai.data.remote.api

data class AddLimitedCreditsRequest(val amount: Int)
