/*
 * Declares Retrofit suspend endpoints that generate or modify Word and Excel documents and
 * download results by token. Generation posts a prepared RequestBody as the whole body, while
 * modification uploads a multipart file plus modificationRequest and token parts. Each call
 * returns the raw Response with an OkHttp ResponseBody, leaving status checks and reading the
 * bytes to the caller.
 */
package com.galderen.ai.data.remote.api

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

/**
 * Paths start with a slash, so Retrofit resolves them from the base URL's host root and drops any
 * path segment in the base URL.
 */
interface DocumentApi {
    // Генерация Word документа
    @POST("/api/document/word/generate")
    suspend fun generateWordDocument(
        @Body request: RequestBody
    ): Response<okhttp3.ResponseBody>

    // Модификация Word документа
    @Multipart
    @POST("/api/document/word/modify")
    suspend fun modifyWordDocument(
        @Part file: MultipartBody.Part,
        @Part("modificationRequest") modificationRequest: RequestBody,
        @Part("token") token: RequestBody
    ): Response<okhttp3.ResponseBody>

    // Генерация Excel документа
    @POST("/api/document/excel/generate")
    suspend fun generateExcelDocument(
        @Body request: RequestBody
    ): Response<okhttp3.ResponseBody>

    // Модификация Excel документа
    @Multipart
    @POST("/api/document/excel/modify")
    suspend fun modifyExcelDocument(
        @Part file: MultipartBody.Part,
        @Part("modificationRequest") modificationRequest: RequestBody,
        @Part("token") token: RequestBody
    ): Response<okhttp3.ResponseBody>

    // Скачивание документа
    @GET("/api/document/download/{token}")
    suspend fun downloadDocument(
        @Path("token") token: String
    ): Response<okhttp3.ResponseBody>
}
