/*
 * Gson-mapped recharge order holding the amount as an integer and as amountYuan, plus the vcoin
 * credited; status is a free string checked against the companion constants, so isPaid() accepts
 * PAID or COMPLETED while isCompleted() accepts COMPLETED alone.
 */
package com.galderen.ai.data.model

import com.google.gson.annotations.SerializedName

/**
 * 充值支付订单数据模型
 */
data class RechargeOrder(
    @SerializedName("orderId") val orderId: String,
    @SerializedName("orderType") val orderType: String,
    @SerializedName("amount") val amount: Int,
    @SerializedName("amountYuan") val amountYuan: Double,
    @SerializedName("vcoinAmount") val vcoinAmount: Int,
    @SerializedName("status") val status: String,
    @SerializedName("payChannel") val payChannel: String? = null,
    @SerializedName("paidAt") val paidAt: String? = null,
    @SerializedName("createdAt") val createdAt: String
) {
    /**
     * 是否已完成支付（包括 PAID 和 COMPLETED 状态）
     */
    fun isPaid(): Boolean = status == STATUS_PAID || status == STATUS_COMPLETED

    /**
     * 是否已完成
     */
    fun isCompleted(): Boolean = status == STATUS_COMPLETED

    companion object {
        /**
         * PENDING and FAILED match neither helper, so both read as unpaid.
         */
        const val STATUS_PENDING = "PENDING"
        const val STATUS_PAID = "PAID"
        const val STATUS_COMPLETED = "COMPLETED"
        const val STATUS_FAILED = "FAILED"
    }
}
