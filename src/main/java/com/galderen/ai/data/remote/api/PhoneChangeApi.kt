/*
 * Retrofit suspend endpoints for changing a phone number; each passes the Authorization value
 * exactly as given and returns the raw Response wrapping a PhoneChangeResponse.
 */
package com.galderen.ai.data.remote.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * Request bodies are plain string maps, so their keys are not checked at compile time; callers
 * must check isSuccessful and the body's code themselves.
 */
interface PhoneChangeApi {

    // 验证密码，用于更换手机号
    @POST("/api/phone/verifyPassword")
    suspend fun verifyPasswordForPhoneChange(
        @Header("Authorization") authorization: String,
        @Body request: Map<String, String>
    ): Response<PhoneChangeResponse>

    // 发送验证码，用于更换手机号
    @POST("/api/phone/sendVerificationCode")
    suspend fun sendVerificationCodeForPhoneChange(
        @Header("Authorization") authorization: String,
        @Body request: Map<String, String>
    ): Response<PhoneChangeResponse>

    // 更换手机号
    @POST("/api/phone/change")
    suspend fun changePhone(
        @Header("Authorization") authorization: String,
        @Body request: Map<String, String>
    ): Response<PhoneChangeResponse>

    // 检查是否可更换手机号
    @GET("/api/phone/canChange")
    suspend fun canChangePhone(
        @Header("Authorization") authorization: String
    ): Response<PhoneChangeResponse>
}
