package com.galderen.ai.data.remote.api

import org.json.JSONObject

/**
 * The parsed JSON reply of a chat call with its V-coin cost and the balance left.
 */
data class ChatJsonResult(
    val payload: JSONObject,
    val vcoinCost: Float,
    val remainingVCoin: Float
)
