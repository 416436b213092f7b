package com.galderen.ai.data.remote.api

/**
 * 支付宝订单查询请求
 */
data class QueryAlipayOrderRequest(
    val orderId: String
)
