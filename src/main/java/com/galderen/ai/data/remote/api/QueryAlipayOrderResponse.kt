package com.galderen.ai.data.remote.api

/**
 * 支付宝订单查询响应
 */
data class QueryAlipayOrderResponse(
    val orderId: String,
    val status: String,
    val alipayStatus: String?,
    val processed: Boolean,
    val message: String
)
