/*
 * Declares Retrofit calls for reading and editing a user profile; each is a suspend function that
 * takes the complete Authorization header value from the caller and adds nothing to it. Edits are
 * form-encoded POSTs whose replies parse into UpdateProfileResponse, while reading is a GET parsed
 * into UserProfileResponse. Every call returns the raw Retrofit Response, so callers must check
 * the status and a possibly null body themselves.
 */
package com.galderen.ai.data.remote.api

import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * 用户个人资料 API。
 */
interface UserProfileApi {

    /**
     * Single-field updates send exactly one form field, so each change needs its own request.
     */
    @FormUrlEncoded
    @POST("/backend/updateNickname")
    suspend fun updateNickname(
        @Header("Authorization") authorization: String,
        @Field("nickname") nickname: String
    ): Response<UpdateProfileResponse>

    @FormUrlEncoded
    @POST("/backend/updateSignature")
    suspend fun updateSignature(
        @Header("Authorization") authorization: String,
        @Field("signature") signature: String
    ): Response<UpdateProfileResponse>

    /**
     * The birthday string is sent as given, with no format check here.
     */
    @FormUrlEncoded
    @POST("/backend/updateBirthday")
    suspend fun updateBirthday(
        @Header("Authorization") authorization: String,
        @Field("birthday") birthday: String
    ): Response<UpdateProfileResponse>

    /**
     * 更新头像 URL。
     */
    @FormUrlEncoded
    @POST("/backend/updateAvatar")
    suspend fun updateAvatar(
        @Header("Authorization") authorization: String,
        @Field("avatarUrl") avatarUrl: String
    ): Response<UpdateProfileResponse>

    @GET("/backend/getUserProfile")
    suspend fun getUserProfile(
        @Header("Authorization") authorization: String
    ): Response<UserProfileResponse>

    /**
     * 更新用户完整资料（昵称、个性签名等）。
     */
    @FormUrlEncoded
    @POST("/backend/updateUserProfile")
    suspend fun updateUserProfile(
        @Header("Authorization") authorization: String,
        @Field("nickname") nickname: String? = null,
        @Field("signature") signature: String? = null,
        @Field("birthday") birthday: String? = null,
        @Field("avatarUrl") avatarUrl: String? = null,
        @Field("gender") gender: String? = null
    ): Response<UpdateProfileResponse>
}
