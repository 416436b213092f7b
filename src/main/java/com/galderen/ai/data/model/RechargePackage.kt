package com.galderen.ai.data.model

/**
 * 充值套餐（api/recharge/packages）
 */
data class RechargePackage(
    val type: String,
    val amountYuan: Double,
    val vcoinAmount: Int,
    val isCard: Boolean,
    val isVcoin: Boolean
)
