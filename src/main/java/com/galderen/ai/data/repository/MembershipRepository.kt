/*
 * Wraps MembershipApi calls, which return the ApiResponse directly, through a private helper that
 * turns a non-200 code or a thrown exception into a failed Result. Each public method then decides
 * what a null data field means. Required values such as membership info and a created order become
 * failures. Collections become empty, and the payment, query and status calls pass null through
 * for the caller to handle.
 */
package com.galderen.ai.data.repository

import com.galderen.ai.data.model.AlipayOrder
import com.galderen.ai.data.model.ApiResponse
import com.galderen.ai.data.model.LevelConfig
import com.galderen.ai.data.model.MembershipInfo
import com.galderen.ai.data.model.RechargeOrder
import com.galderen.ai.data.model.RechargePackage
import com.galderen.ai.data.remote.api.CreateOrderRequest
import com.galderen.ai.data.remote.api.MembershipApi
import com.galderen.ai.data.remote.api.MockPayCallbackRequest
import com.galderen.ai.data.remote.api.QueryAlipayOrderRequest
import com.galderen.ai.data.remote.api.QueryAlipayOrderResponse
import javax.inject.Inject
import javax.inject.Singleton

/**
 * 会员与充值：authHeader 为 "Bearer <token>"，接口异常或 code 非 200 时返回失败
 */
@Singleton
class MembershipRepository @Inject constructor(
    private val membershipApi: MembershipApi
) {
    /**
     * mapCatching turns the missing-data throw into a failed Result instead of letting it escape.
     */
    suspend fun getMembershipInfo(authHeader: String): Result<MembershipInfo> =
        call { membershipApi.getMembershipInfo(authHeader) }.mapCatching { it ?: throw Exception("会员信息为空") }

    suspend fun getAllLevels(authHeader: String): Result<Map<String, LevelConfig>> =
        call { membershipApi.getAllLevels(authHeader) }.map { it ?: emptyMap() }

    suspend fun getRechargePackages(authHeader: String): Result<List<RechargePackage>> =
        call { membershipApi.getRechargePackages(authHeader) }.map { it ?: emptyList() }

    /**
     * quantity goes into CreateOrderRequest unchanged; no range check is done here.
     */
    suspend fun createOrder(authHeader: String, orderType: String, quantity: Int): Result<RechargeOrder> =
        call { membershipApi.createOrder(authHeader, CreateOrderRequest(orderType, quantity)) }
            .mapCatching { it ?: throw Exception("订单为空") }

    suspend fun mockPay(authHeader: String, orderId: String): Result<String?> =
        call { membershipApi.mockPayCallback(authHeader, MockPayCallbackRequest(orderId)) }

    /**
     * Builds the same request shape as createOrder, with quantity defaulting to 1.
     */
    suspend fun createAlipayAppOrder(authHeader: String, orderType: String, quantity: Int = 1): Result<AlipayOrder?> =
        call { membershipApi.createAlipayAppOrder(authHeader, CreateOrderRequest(orderType, quantity)) }

    suspend fun queryAndProcessAlipayOrder(authHeader: String, orderId: String): Result<QueryAlipayOrderResponse?> =
        call { membershipApi.queryAndProcessAlipayOrder(authHeader, QueryAlipayOrderRequest(orderId)) }

    suspend fun getOrderStatus(authHeader: String, orderId: String): Result<RechargeOrder?> =
        call { membershipApi.getOrderStatus(authHeader, orderId) }

    /**
     * With ApiResponse as the declared return type, Retrofit throws HttpException for non-2xx
     * replies, and the catch below turns that into a failure.
     */
    private suspend fun <T> call(request: suspend () -> ApiResponse<T>): Result<T?> = try {
        val response = request()
        // A 200 with null data still counts as success; the public methods above decide what that
        // means.
        if (response.code == 200) Result.success(response.data)
        else Result.failure(Exception(response.message ?: "请求失败: ${response.code}"))
    } catch (e: Exception) {
        Result.failure(e)
    }
}
