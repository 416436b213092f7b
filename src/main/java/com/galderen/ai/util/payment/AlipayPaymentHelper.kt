/*
 * Runs an Alipay in-app payment and reports its result through callbacks; it also offers SDK
 * checks that never throw to the caller. pay blocks on an IO thread inside PayTask.payV2 and
 * parses the raw result with PayResult. It maps the status string to one PaymentCallback method,
 * which it invokes on the Main dispatcher. isAlipayInstalled and getAlipayVersion each build a
 * fresh PayTask and turn failures into a fallback value.
 */
package com.galderen.ai.util.payment

import android.app.Activity
import android.util.Log
import com.alipay.sdk.app.PayTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Alipay Payment Helper
 * Uses Alipay SDK for in-app payment
 */
object AlipayPaymentHelper {

    /**
     * Shared log tag for every message in this helper.
     */
    private const val TAG = "AlipayPaymentHelper"

    /**
     * Payment callback interface
     */
    interface PaymentCallback {
        /**
         * pay calls these on the Main dispatcher, so implementations can update UI directly.
         */
        fun onSuccess()
        fun onError(errorCode: String, errorMsg: String)
        fun onCancel()
    }

    /**
     * Start Alipay payment
     * @param activity Activity context
     * @param orderInfo Order info string
     * @param callback Payment callback
     */
    suspend fun pay(
        activity: Activity,
        orderInfo: String,
        callback: PaymentCallback
    ) {
        // payV2 blocks until the payment flow finishes, so the work moves off the caller's thread
        // while the calling coroutine suspends until a callback has run.
        withContext(Dispatchers.IO) {
            try {
                Log.d(TAG, "Starting Alipay payment")

                // Create PayTask instance
                val payTask = PayTask(activity)

                // Invoke payment (runs on background thread)
                val result = payTask.payV2(orderInfo, true)!!

                // Parse payment result
                val payResult = PayResult(result)
                // This status string alone picks the branch below, and it is compared as text
                // rather than as a number.
                val resultStatus = payResult.resultStatus

                Log.d(TAG, "Alipay payment result: $resultStatus")

                // For example, a status of "6001" leads only to onCancel, while any status not
                // listed here falls to the else branch.
                when (resultStatus) {
                    // Payment success
                    "9000" -> {
                        Log.d(TAG, "Payment success")
                        withContext(Dispatchers.Main) {
                            callback.onSuccess()
                        }
                    }

                    // User cancelled payment
                    "6001" -> {
                        Log.d(TAG, "Payment cancelled by user")
                        withContext(Dispatchers.Main) {
                            callback.onCancel()
                        }
                    }

                    // Payment error
                    "4000" -> {
                        Log.e(TAG, "Payment failed")
                        withContext(Dispatchers.Main) {
                            callback.onError(resultStatus, "订单支付失败")
                        }
                    }

                    // Duplicate request
                    "5000" -> {
                        Log.w(TAG, "Duplicate payment request")
                        withContext(Dispatchers.Main) {
                            callback.onError(resultStatus, "重复请求")
                        }
                    }

                    // Network error
                    "6002" -> {
                        Log.e(TAG, "Network error during payment")
                        withContext(Dispatchers.Main) {
                            callback.onError(resultStatus, "网络连接出错")
                        }
                    }

                    // Other errors
                    else -> {
                        Log.e(TAG, "Payment error: $resultStatus")
                        withContext(Dispatchers.Main) {
                            // The SDK memo is used as the message when present, otherwise a fixed
                            // fallback text.
                            callback.onError(resultStatus, payResult.memo ?: "支付失败")
                        }
                    }
                }

            } catch (e: Exception) {
                // Any exception from creating the task, paying or parsing ends here and is
                // reported through onError with the code "EXCEPTION".
                Log.e(TAG, "Exception during payment", e)
                withContext(Dispatchers.Main) {
                    callback.onError("EXCEPTION", e.message ?: "支付异常")
                }
            }
        }
    }

    /**
     * Check if Alipay is installed
     */
    fun isAlipayInstalled(activity: Activity): Boolean {
        // This answers from the SDK's reported version rather than by looking up the installed
        // app, and any exception yields false.
        return try {
            val payTask = PayTask(activity)
            val version = payTask.version  // Get SDK version
            // If SDK version can be retrieved and is not empty, SDK is available
            version != null && version.isNotEmpty()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to check Alipay installation", e)
            false
        }
    }

    /**
     * Get Alipay SDK version
     */
    fun getAlipayVersion(activity: Activity): String {
        // A null version or a failed PayTask construction both return "unknown", so callers always
        // get a string.
        return try {
            val payTask = PayTask(activity)
            payTask.version ?: "unknown"
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get Alipay version", e)
            "unknown"
        }
    }
}
