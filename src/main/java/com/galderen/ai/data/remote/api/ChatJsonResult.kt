package com.galderen.ai.data.remote.api

import org.json.JSONObject

/**
 * A private top-level class is visible only inside this file.
 */
data class ChatJsonResult(
    val payload: JSONObject,
    val vcoinCost: Float,
    val remainingVCoin: Float
)
