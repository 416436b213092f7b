// Stand-in for the Alipay SDK (com.alipay.sdk:alipaysdk-android), not the real library: the real
// PayTask hands the order to the Alipay app or its web cashier and waits for the user, which never
// answers here. This one carries only the members the app calls and never reports a payment as
// made: payV2 answers resultStatus "4000" (order payment failed) at once.
package com.alipay.sdk.app

import android.app.Activity

class PayTask(private val activity: Activity) {

    /** SDK version string; non-empty, so the app treats the SDK as present and goes on to payV2. */
    val version: String
        get() = VERSION

    /**
     * Pays [orderInfo] (the signed order string from the server). Always unpaid: resultStatus
     * "4000" with a memo saying no payment channel exists; [showLoading] is ignored.
     */
    fun payV2(orderInfo: String, showLoading: Boolean): Map<String, String> = mapOf(
        "resultStatus" to RESULT_FAILED,
        "result" to "",
        "memo" to "支付宝不可用（替身SDK），订单未支付"
    )

    companion object {
        const val VERSION = "stand-in"
        private const val RESULT_FAILED = "4000"
    }
}
