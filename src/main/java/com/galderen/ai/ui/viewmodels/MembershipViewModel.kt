/*
 * Holds membership and recharge state for the UI as read-only StateFlows and runs each operation
 * in viewModelScope against MembershipRepository. Every remote call first builds a Bearer header
 * from the stored auth token, and without one the call is skipped or reported as not logged in.
 * loadMembershipInfo, createOrder, mockPay and startAlipayPayment share one isLoading flag and one
 * error slot: each clears the error when it starts and clears the flag in finally. After a mock or
 * Alipay payment succeeds, membership info is reloaded, which also writes the VIP level to
 * MembershipUtils and UserProfilePreferences. The test helpers edit V-coin balances in
 * UserProfilePreferences directly, without the repository.
 */
package com.galderen.ai.ui.viewmodels

import android.app.Activity
import android.app.Application
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galderen.ai.data.local.datastore.UserPreferences
import com.galderen.ai.data.local.datastore.UserProfilePreferences
import com.galderen.ai.data.model.LevelConfig
import com.galderen.ai.data.model.MembershipInfo
import com.galderen.ai.data.model.RechargeOrder
import com.galderen.ai.data.model.RechargePackage
import com.galderen.ai.data.repository.MembershipRepository
import com.galderen.ai.ui.components.ErrorMessageMapper
import com.galderen.ai.util.MembershipUtils
import com.galderen.ai.util.payment.AlipayPaymentHelper
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Hilt supplies the repository and both preference stores; the Application is used only to hand a
 * context to MembershipUtils.
 */
@HiltViewModel
class MembershipViewModel @Inject constructor(
    private val application: Application,
    private val membershipRepository: MembershipRepository,
    private val userPreferences: UserPreferences,
    private val userProfilePreferences: UserProfilePreferences
) : ViewModel() {

    private val TAG = "MembershipViewModel"

    /**
     * Last membership info fetched successfully; it stays null until loadMembershipInfo succeeds,
     * and a later failed fetch does not clear it.
     */
    private val _membershipInfo = MutableStateFlow<MembershipInfo?>(null)
    val membershipInfo: StateFlow<MembershipInfo?> = _membershipInfo.asStateFlow()

    /**
     * Level configurations keyed by string, as returned by getAllLevels; replaced wholesale on
     * each success and left unchanged on failure.
     */
    private val _levelConfigs = MutableStateFlow<Map<String, LevelConfig>>(emptyMap())
    val levelConfigs: StateFlow<Map<String, LevelConfig>> = _levelConfigs.asStateFlow()

    /**
     * startAlipayPayment looks up vcoinAmount here by matching type against orderType, so an empty
     * or stale list yields 0 V-coins in both the stored order and the toast.
     */
    private val _rechargePackages = MutableStateFlow<List<RechargePackage>>(emptyList())
    val rechargePackages: StateFlow<List<RechargePackage>> = _rechargePackages.asStateFlow()

    /**
     * Written by createOrder from the server response and by startAlipayPayment as a locally built
     * PENDING order; the Alipay success callback reads it to decide whether to show a toast.
     */
    private val _currentOrder = MutableStateFlow<RechargeOrder?>(null)
    val currentOrder: StateFlow<RechargeOrder?> = _currentOrder.asStateFlow()

    /**
     * Each of the four user-facing actions sets this true at start and false in its finally block,
     * so early returns also reset it.
     */
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Stays set until one of those actions starts again or clearError is called.
     */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    /**
     * Set only after a successful Alipay V-coin recharge; the same text stays in the flow until
     * clearToastMessage is called.
     */
    private val _toastMessage = MutableStateFlow<String?>(null)
    val toastMessage: StateFlow<String?> = _toastMessage.asStateFlow()

    fun loadMembershipInfo() {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            try {
                // Null means no stored token or a failure reading it; the early return still runs
                // finally, so isLoading goes back to false.
                val authToken = getAuthHeader()
                if (authToken == null) {
                    _error.value = "未登录"
                    return@launch
                }

                val result = membershipRepository.getMembershipInfo(authToken)
                result.onSuccess { info ->
                    _membershipInfo.value = info
                    // Writes the level both to MembershipUtils and to UserProfilePreferences, so
                    // both stores match the server value after each successful fetch.
                    saveVipLevelToPrefs(info.level)
                    // 同时更新 UserProfilePreferences
                    userProfilePreferences.updateVipLevel(info.level)
                }.onFailure { error ->
                    _error.value = "获取会员信息失败，请稍后重试"
                    Log.e(TAG, "获取会员信息失败", error)
                }
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun loadLevelConfigs() {
        viewModelScope.launch {
            try {
                // Without a token this returns silently, unlike loadMembershipInfo; failures here
                // are only logged and never touch error or isLoading.
                val authToken = getAuthHeader() ?: return@launch
                val result = membershipRepository.getAllLevels(authToken)
                result.onSuccess { configs ->
                    _levelConfigs.value = configs
                }.onFailure { error ->
                    Log.e(TAG, "获取等级配置失败", error)
                }
            } catch (e: Exception) {
                Log.e(TAG, "加载等级配置失败", e)
            }
        }
    }

    fun loadRechargePackages() {
        viewModelScope.launch {
            try {
                // Same silent pattern as loadLevelConfigs; this list is also reloaded after each
                // successful Alipay payment.
                val authToken = getAuthHeader() ?: return@launch
                val result = membershipRepository.getRechargePackages(authToken)
                result.onSuccess { packages ->
                    _rechargePackages.value = packages
                }.onFailure { error ->
                    Log.e(TAG, "获取充值档位失败", error)
                }
            } catch (e: Exception) {
                Log.e(TAG, "加载充值档位失败", e)
            }
        }
    }

    /**
     * orderType and quantity go straight to the repository; nothing here checks them against the
     * loaded packages.
     */
    fun createOrder(orderType: String, quantity: Int = 1, onSuccess: (RechargeOrder) -> Unit) {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            try {
                val authToken = getAuthHeader()
                if (authToken == null) {
                    _error.value = "未登录"
                    return@launch
                }

                val result = membershipRepository.createOrder(authToken, orderType, quantity)
                result.onSuccess { order ->
                    _currentOrder.value = order
                    // currentOrder is set before the callback runs, so the callback can read the
                    // new order from the flow as well as from its argument.
                    onSuccess(order)
                }.onFailure { error ->
                    _error.value = "创建订单失败，请稍后重试"
                    Log.e(TAG, "创建订单失败", error)
                }
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun mockPay(orderId: String, onSuccess: () -> Unit) {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            try {
                val authToken = getAuthHeader()
                if (authToken == null) {
                    _error.value = "未登录"
                    return@launch
                }

                val result = membershipRepository.mockPay(authToken, orderId)
                result.onSuccess { response ->
                    // 重新加载会员信息
                    loadMembershipInfo()
                    onSuccess()
                }.onFailure { error ->
                    _error.value = "支付失败，请稍后重试"
                    Log.e(TAG, "支付失败", error)
                }
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * 启动支付宝 APP 支付
     * @param activity 用于拉起支付宝
     * @param orderType 套餐类型，如 VCOIN_5, VCOIN_50
     * @param quantity 购买数量，默认1
     * @param onPaymentResult 支付结果回调（成功/取消/失败）
     */
    fun startAlipayPayment(activity: Activity, orderType: String, quantity: Int = 1, onPaymentResult: (success: Boolean, message: String) -> Unit) {
        // Steps run in order: token, backend order, validity check, local PENDING order, app
        // install check, then the Alipay call. Each failure before the Alipay call sets error and
        // passes the same text to onPaymentResult with false.
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            
            try {
                // The inner try reports exceptions from every step as a generic payment error; the
                // outer try only exists so finally clears isLoading on every path, early returns
                // included.
                try {
                    val authToken = getAuthHeader()
                    if (authToken == null) {
                        _error.value = "未登录"
                        onPaymentResult(false, "未登录")
                        return@launch
                    }

                    // 1. 调用后端创建订单
                    Log.d(TAG, "Creating Alipay order for type: $orderType, quantity: $quantity")
                    val orderResult = membershipRepository.createAlipayAppOrder(authToken, orderType, quantity)
                    // return@launch inside this block leaves the whole coroutine, because the
                    // block is inlined; the outer finally still runs.
                    orderResult.onSuccess { alipayOrder ->
                        if (alipayOrder == null || alipayOrder.alipayOrderString.isNullOrBlank()) {
                            _error.value = "订单信息无效"
                            onPaymentResult(false, "订单信息无效")
                            return@launch
                        }

                        // 保存当前订单
                        _currentOrder.value = RechargeOrder(
                            orderId = alipayOrder.orderId,
                            orderType = orderType,
                            amount = alipayOrder.amount,
                            amountYuan = alipayOrder.amountYuan,
                            vcoinAmount = (_rechargePackages.value.find { it.type == orderType }?.vcoinAmount ?: 0) * quantity,
                            status = "PENDING",
                            createdAt = System.currentTimeMillis().toString()
                        )
                        
                        Log.d(TAG, "Alipay order created: ${alipayOrder.orderId}")

                        // 2. 检查支付宝是否已安装
                        if (!AlipayPaymentHelper.isAlipayInstalled(activity)) {
                            _error.value = "请先安装支付宝客户端"
                            onPaymentResult(false, "请先安装支付宝客户端")
                            return@launch
                        }

                        // 3. 调用支付宝支付
                        val callback = object : AlipayPaymentHelper.PaymentCallback {
                            override fun onSuccess() {
                                Log.d(TAG, "Alipay payment success")
                                // 重新加载会员信息和充值套餐
                                loadMembershipInfo()
                                // loadRechargePackages runs in its own coroutine, so the lookup
                                // below may still see the list held before the reload.
                                loadRechargePackages()
                                
                                // V币充值：显示激励
                                if (_currentOrder.value != null) {
                                    val order = _currentOrder.value!!
                                    // Only these four order types count as V-coin recharges; any
                                    // other type completes without a toast.
                                    val isVCoinRecharge = when (order.orderType) {
                                        "VCOIN_100", "VCOIN_500", "VCOIN_5", "VCOIN_50" -> true
                                        else -> false
                                    }
                                    
                                    if (isVCoinRecharge) {
                                        // 计算获得的 V 币数量
                                        val packs = _rechargePackages.value
                                        val pkg = packs.find { it.type == order.orderType }
                                        // The toast shows one package's vcoinAmount without the
                                        // quantity factor used for the stored order, e.g. 10 for
                                        // quantity 3 while currentOrder holds 30; a type missing
                                        // from the list shows 0.
                                        val vcoinEarned = pkg?.vcoinAmount ?: 0
                                        _toastMessage.value = "已获得 ${vcoinEarned} V币"
                                    }
                                }
                                onPaymentResult(true, "支付成功")
                            }

                            override fun onCancel() {
                                Log.d(TAG, "Alipay payment cancelled")
                                onPaymentResult(false, "用户取消支付")
                            }

                            override fun onError(errorCode: String, errorMsg: String) {
                                Log.e(TAG, "Alipay payment error: $errorCode - $errorMsg")
                                _error.value = errorMsg
                                onPaymentResult(false, errorMsg)
                            }
                        }

                        AlipayPaymentHelper.pay(activity, alipayOrder.alipayOrderString, callback)
                    }.onFailure { error ->
                        val rawMessage = error.message
                        // A null from the mapper falls back to the generic create-order text, and
                        // the same text goes to error and to the callback.
                        val friendlyMessage = ErrorMessageMapper.getFriendlyMessage(rawMessage) ?: "创建订单失败"
                        _error.value = friendlyMessage
                        onPaymentResult(false, friendlyMessage)
                        return@launch
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Exception during Alipay payment", e)
                    _error.value = "支付异常，请稍后重试"
                    onPaymentResult(false, "支付异常，请稍后重试")
                }
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * 保存VIP等级到本地
     */
    private fun saveVipLevelToPrefs(vipLevel: Int) {
        // Uses the application context, so the save does not depend on any Activity.
        MembershipUtils.saveVipLevel(application, vipLevel)
    }

    fun clearError() {
        _error.value = null
    }

    fun clearToastMessage() {
        _toastMessage.value = null
    }

    // ✅ 测试方法：模拟增加正式V币
    fun testAddRegularVCoin(amount: Float, onResult: (String) -> Unit) {
        viewModelScope.launch {
            try {
                // first() takes one snapshot of the profile; the new balance is that snapshot plus
                // amount, e.g. 12.5 plus 5 gives 17.5.
                val currentProfile = userProfilePreferences.userProfile.first()
                val newVcoin = currentProfile.vCoin + amount
                userProfilePreferences.updateVCoin(newVcoin)
                onResult("已增加 $amount 正式V币，当前余额: $newVcoin")
            } catch (e: Exception) {
                onResult("增加失败，请稍后重试")
            }
        }
    }

    // ✅ 测试方法：清空正式V币
    fun testClearRegularVCoin(onResult: (String) -> Unit) {
        viewModelScope.launch {
            try {
                // Sets the regular balance to 0 directly, without reading the profile first.
                userProfilePreferences.updateVCoin(0f)
                onResult("已清空正式V币")
            } catch (e: Exception) {
                onResult("清空失败，请稍后重试")
            }
        }
    }

    // ✅ 测试方法：模拟增加限时V币
    fun testAddLimitedVCoin(amount: Float, days: Int, onResult: (String) -> Unit) {
        viewModelScope.launch {
            try {
                val currentProfile = userProfilePreferences.userProfile.first()
                val newVcoin = currentProfile.limitedVCoin + amount
                // 设置过期时间（当前时间 + 指定天数）
                val expireTime = System.currentTimeMillis() + days * 24 * 60 * 60 * 1000L
                userProfilePreferences.updateLimitedVCoin(newVcoin, expireTime)
                onResult("已增加 $amount 限时V币（$days 天后过期），当前余额: $newVcoin")
            } catch (e: Exception) {
                onResult("增加失败，请稍后重试")
            }
        }
    }

    // ✅ 测试方法：清空限时V币
    fun testClearLimitedVCoin(onResult: (String) -> Unit) {
        viewModelScope.launch {
            try {
                // Clears the limited balance and its expiry timestamp in one update.
                userProfilePreferences.updateLimitedVCoin(0f, 0L)
                onResult("已清空限时V币")
            } catch (e: Exception) {
                onResult("清空失败，请稍后重试")
            }
        }
    }

    /**
     * Returns "Bearer <token>", or null when there is no token or reading it throws; every
     * repository call in this class takes this value as its auth argument.
     */
    private suspend fun getAuthHeader(): String? {
        return try {
            userPreferences.getAuthToken()?.let { "Bearer $it" }
        } catch (e: Exception) {
            Log.e(TAG, "获取认证信息失败", e)
            null
        }
    }
}
