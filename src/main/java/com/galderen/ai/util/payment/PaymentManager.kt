/*
 * Runs an Alipay app payment from start to finish and reports the outcome through PaymentCallback.
 * startAlipayPayment checks that Alipay is installed, creates an order through the repository on
 * the IO dispatcher, and hands the order string to AlipayPaymentHelper.pay. When the SDK reports
 * success, queryAndProcessOrder waits one second and then asks the server to query and process the
 * order. Every public entry point starts a new coroutine scope on the main dispatcher, so
 * PaymentCallback and the checkOrderStatus lambda run on the main thread. The only shared state is
 * the injected repository.
 */
package com.galderen.ai.util.payment

import android.app.Activity
import android.util.Log
import com.galderen.ai.data.repository.MembershipRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 支付管理器
 *
 * 提供便捷的支付流程封装：
 * 1. 创建订单
 * 2. 调起支付宝支付
 * 3. 查询订单状态
 * 4. 处理支付结果
 */
@Singleton
class PaymentManager @Inject constructor(
    private val membershipRepository: MembershipRepository
) {
    /**
     * Tag used by every Log call in this class.
     */
    companion object {
        private const val TAG = "PaymentManager"
    }

    /**
     * 支付回调接口
     */
    interface PaymentCallback {
        /**
         * Called after the server confirms the order, and also when that server query fails or
         * throws. It therefore means the client-side payment finished, not that the server
         * confirmed it.
         */
        fun onSuccess(orderId: String)
        /**
         * The code is either one of this class's own codes (NOT_INSTALLED, CREATE_ORDER_FAILED,
         * INVALID_ORDER, NOT_PROCESSED, EMPTY_RESPONSE, EXCEPTION) or one forwarded unchanged from
         * AlipayPaymentHelper.
         */
        fun onError(errorCode: String, errorMsg: String)
        fun onCancel()
    }

    /**
     * 开始支付宝支付流程
     *
     * @param activity Activity上下文
     * @param authHeader 认证头
     * @param orderType 订单类型
     * @param callback 支付回调
     */
    fun startAlipayPayment(
        activity: Activity,
        authHeader: String,
        orderType: String,
        callback: PaymentCallback
    ) {
        // A new scope is created for each call and is never cancelled in this class. Starting on
        // Main lets callbacks run on the main thread while repository calls switch to IO.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // 1. 检查支付宝是否已安装
                if (!AlipayPaymentHelper.isAlipayInstalled(activity)) {
                    callback.onError("NOT_INSTALLED", "请先安装支付宝客户端")
                    return@launch
                }

                Log.d(TAG, "Starting Alipay payment for order type: $orderType")

                // 2. 创建订单
                val orderResult = withContext(Dispatchers.IO) {
                    membershipRepository.createAlipayAppOrder(authHeader, orderType)
                }

                // A failed Result reports the exception's message, or the default text when the
                // exception or its message is null.
                if (orderResult.isFailure) {
                    val error = orderResult.exceptionOrNull()
                    Log.e(TAG, "Failed to create order", error)
                    callback.onError(
                        "CREATE_ORDER_FAILED",
                        error?.message ?: "创建订单失败"
                    )
                    return@launch
                }

                val order = orderResult.getOrNull()
                // A success carrying null and a blank order string are both rejected, because the
                // SDK needs a non-empty order string.
                if (order == null || order.alipayOrderString.isNullOrBlank()) {
                    callback.onError("INVALID_ORDER", "订单信息无效")
                    return@launch
                }

                Log.d(TAG, "Order created: ${order.orderId}")

                // 3. 调起支付宝支付
                AlipayPaymentHelper.pay(
                    activity = activity,
                    orderInfo = order.alipayOrderString,
                    callback = object : AlipayPaymentHelper.PaymentCallback {
                        // SDK success does not reach the caller directly; the caller's onSuccess
                        // waits for queryAndProcessOrder to decide.
                        override fun onSuccess() {
                            Log.d(TAG, "Alipay payment success for order: ${order.orderId}")
                            // 4. 查询服务端订单状态
                            queryAndProcessOrder(authHeader, order.orderId, callback)
                        }

                        override fun onCancel() {
                            Log.d(TAG, "Alipay payment cancelled")
                            callback.onCancel()
                        }

                        // Alipay error codes and messages are passed to the caller unchanged.
                        override fun onError(errorCode: String, errorMsg: String) {
                            Log.e(TAG, "Alipay payment error: $errorCode - $errorMsg")
                            callback.onError(errorCode, errorMsg)
                        }
                    }
                )

            } catch (e: Exception) {
                Log.e(TAG, "Exception during payment flow", e)
                callback.onError("EXCEPTION", e.message ?: "支付流程异常")
            }
        }
    }

    /**
     * 查询并处理订单
     * 支付完成后调用此方法，确保服务端订单已处理
     */
    private fun queryAndProcessOrder(
        authHeader: String,
        orderId: String,
        callback: PaymentCallback
    ) {
        CoroutineScope(Dispatchers.Main).launch {
            try {
                Log.d(TAG, "Querying and processing order: $orderId")

                // 延迟1秒
                withContext(Dispatchers.IO) {
                    // A fixed 1000 ms wait, which blocks an IO thread, comes before the server
                    // query.
                    Thread.sleep(1000)
                }

                val result = withContext(Dispatchers.IO) {
                    membershipRepository.queryAndProcessAlipayOrder(authHeader, orderId)
                }

                // Outcomes: success with processed=true calls onSuccess; success with
                // processed=false gives NOT_PROCESSED with the server's message; success with null
                // gives EMPTY_RESPONSE; a failed Result or an exception still calls onSuccess.
                if (result.isSuccess) {
                    val response = result.getOrNull()
                    if (response != null) {
                        Log.d(TAG, "Order query result: processed=${response.processed}, message=${response.message}")
                        if (response.processed) {
                            callback.onSuccess(orderId)
                        } else {
                            // 订单未处理，返回错误
                            callback.onError("NOT_PROCESSED", response.message)
                        }
                    } else {
                        callback.onError("EMPTY_RESPONSE", "查询结果为空")
                    }
                } else {
                    // 查询失败，但仍然认为支付成功（前端支付已成功）
                    Log.e(TAG, "Failed to query order", result.exceptionOrNull())
                    callback.onSuccess(orderId)
                }

            } catch (e: Exception) {
                Log.e(TAG, "Exception querying order", e)
                // 查询异常，但仍然认为支付成功
                callback.onSuccess(orderId)
            }
        }
    }

    /**
     * 检查订单状态
     */
    fun checkOrderStatus(
        authHeader: String,
        orderId: String,
        callback: (success: Boolean, message: String) -> Unit
    ) {
        // Works separately from the payment flow and can be called with any order id.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    membershipRepository.getOrderStatus(authHeader, orderId)
                }

                if (result.isSuccess) {
                    val order = result.getOrNull()
                    if (order != null) {
                        // Reports true whenever the query returns an order, whatever its status
                        // value; the status appears only in the message text.
                        callback(true, "订单状态: ${order.status}")
                    } else {
                        callback(false, "订单信息为空")
                    }
                } else {
                    // A failed query reports the exception message, or "查询失败" when there is none.
                    callback(false, result.exceptionOrNull()?.message ?: "查询失败")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Exception checking order status", e)
                callback(false, e.message ?: "查询异常")
            }
        }
    }

    /**
     * 获取支付宝版本信息
     */
    fun getAlipayVersionInfo(activity: Activity): String {
        // The result is "支付宝: " followed by the helper's version string, or by "未安装" when Alipay
        // is not installed. The version is only requested after the install check passes.
        return buildString {
            append("支付宝: ")
            if (AlipayPaymentHelper.isAlipayInstalled(activity)) {
                append(AlipayPaymentHelper.getAlipayVersion(activity))
            } else {
                append("未安装")
            }
        }
    }
}
