/*
 * Request body naming an order type, with quantity defaulting to one.
 */
package com.galderen.ai.data.remote.api

data class CreateOrderRequest(
    val orderType: String,
    val quantity: Int = 1
)
