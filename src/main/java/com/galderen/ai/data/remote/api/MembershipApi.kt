/*
 * Declares Retrofit suspend endpoints for recharge packages, recharge and Alipay orders, order
 * status and membership data, each returning its result wrapped in ApiResponse. Every call takes
 * the Authorization header value as a caller-built string that is sent unchanged, so callers must
 * pass the complete header value themselves.
 */
package com.galderen.ai.data.remote.api

import com.galderen.ai.data.model.AlipayOrder
import com.galderen.ai.data.model.ApiResponse
import com.galderen.ai.data.model.LevelConfig
import com.galderen.ai.data.model.MembershipInfo
import com.galderen.ai.data.model.RechargeOrder
import com.galderen.ai.data.model.RechargePackage
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface MembershipApi {

    /**
     * These paths have no leading slash, so Retrofit resolves them against the base URL's path
     * instead of its root.
     */
    @GET("api/recharge/packages")
    suspend fun getRechargePackages(
        @Header("Authorization") authHeader: String
    ): ApiResponse<List<RechargePackage>>

    /**
     * createAlipayAppOrder sends this same CreateOrderRequest body but returns an AlipayOrder
     * instead of a RechargeOrder.
     */
    @POST("api/recharge/create-order")
    suspend fun createOrder(
        @Header("Authorization") authHeader: String,
        @Body request: CreateOrderRequest
    ): ApiResponse<RechargeOrder>

    @POST("api/recharge/mock-pay-callback")
    suspend fun mockPayCallback(
        @Header("Authorization") authHeader: String,
        @Body request: MockPayCallbackRequest
    ): ApiResponse<String>

    /**
     * Retrofit URL-encodes orderId before substituting it, so an id containing a slash stays a
     * single path segment.
     */
    @GET("api/recharge/order/{orderId}")
    suspend fun getOrderStatus(
        @Header("Authorization") authHeader: String,
        @Path("orderId") orderId: String
    ): ApiResponse<RechargeOrder>

    @GET("api/membership/info")
    suspend fun getMembershipInfo(
        @Header("Authorization") authHeader: String
    ): ApiResponse<MembershipInfo>

    @GET("api/membership/levels")
    suspend fun getAllLevels(
        @Header("Authorization") authHeader: String
    ): ApiResponse<Map<String, LevelConfig>>

    @POST("api/recharge/alipay/app-order")
    suspend fun createAlipayAppOrder(
        @Header("Authorization") authHeader: String,
        @Body request: CreateOrderRequest
    ): ApiResponse<AlipayOrder>

    @POST("api/recharge/alipay/query-and-process")
    suspend fun queryAndProcessAlipayOrder(
        @Header("Authorization") authHeader: String,
        @Body request: QueryAlipayOrderRequest
    ): ApiResponse<QueryAlipayOrderResponse>
}
