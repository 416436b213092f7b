/*
 * Request body for mockPayCallback; only orderId is required, and the channel defaults to
 * "WECHAT".
 */
package com.galderen.ai.data.remote.api

data class MockPayCallbackRequest(
    val orderId: String,
    val payChannel: String = "WECHAT",
    val transactionId: String = ""
)
