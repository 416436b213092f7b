package com.galderen.ai.data.model

/**
 * 支付宝 App 支付订单（api/recharge/alipay/app-order）
 */
data class AlipayOrder(
    val orderId: String,
    val amount: Int,
    val amountYuan: Double,
    val alipayOrderString: String?
)
