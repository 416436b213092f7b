/*
 * Retrofit endpoints for login, token checks, registration, verification codes, captcha, credits
 * and password changes. Credit, token-validation and password-change calls send an Authorization
 * header, while login, registration, code and captcha calls send none. Paths have no leading
 * slash, so they resolve under the base URL's path.
 */
package com.galderen.ai.data.remote.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface AuthApi {
    /**
     * Sends the credentials as form fields. Because the bare body is returned, a non-2xx reply
     * throws instead of coming back to the caller.
     */
    @FormUrlEncoded
    @POST("backend/login")
    suspend fun login(
        @Field("userName") userName: String,
        @Field("password") password: String
    ): LoginResponse

    /**
     * Wrapping the result in Response lets the caller read the status code instead of catching an
     * exception.
     */
    @GET("backend/getUserId")
    suspend fun getUserId(
        @Query("username") username: String
    ): Response<Int>

    // 获取用户积分总数
    @GET("backend/getUserCredits")
    suspend fun getUserCredits(
        @Header("Authorization") authorization: String
    ): Response<Float>

    // 获取用户积分详情
    @GET("backend/getUserCreditsDetail")
    suspend fun getUserCreditsDetail(
        @Header("Authorization") authorization: String
    ): Response<UserCreditsDetailResponse>


    @POST("api/auth/backend/login/new")
    suspend fun newLogin(@Body request: NewLoginRequest): Response<NewLoginResponse>

    @GET("api/auth/validate-token")
    suspend fun validateToken(
        @Header("Authorization") authorization: String
    ): Response<ValidateTokenResponse>


    @POST("api/auth/register")
    suspend fun register(@Body request: RegisterRequest): Response<RegisterResponse>

    @POST("api/auth/send-code")
    suspend fun sendVerificationCode(@Body request: SendCodeRequest): Response<SendCodeResponse>

    @GET("api/captcha/generate")
    suspend fun getCaptchaImage(): Response<CaptchaResponse>  // 用 CaptchaResponse 包装

    /**
     * Every field has a default, so an instance can be built with no arguments.
     */
    data class CaptchaResponse(
        val code: Int = 0,
        val message: String? = null,
        val data: String? = null
    )

    @POST("api/auth/reset-password")
    suspend fun resetPassword(@Body request: ResetPasswordRequest): Response<ResetPasswordResponse>


    @POST("api/auth/change-password")
    suspend fun changePassword(
        @Header("Authorization") authorization: String,
        @Body request: ChangePasswordRequest
    ): Response<ChangePasswordResponse>

}
