package com.galderen.ai.data.remote.api

import com.galderen.ai.data.local.entity.Doll
import com.galderen.ai.data.model.ApiResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Each call takes the Authorization header value as a parameter. Relative paths resolve under the
 * base URL's path, unlike DocumentApi. GET and POST share api/dolls/sync: GET sends lastSyncTime
 * as a query, POST uploads a doll list. HTTP errors arrive in Response rather than as exceptions,
 * so check isSuccessful before reading ApiResponse.
 */
interface DollApi {

    // ✅ Загрузить весь список кукол пользователя с сервера
    @GET("api/dolls")
    suspend fun getUserDolls(
        @Header("Authorization") authorization: String
    ): Response<ApiResponse<List<Doll>>>

    // ✅ СИНХРОНИЗАЦИЯ ПО ТАЙМШТАМПУ
    @GET("api/dolls/sync")
    suspend fun syncDollsFromServer(
        @Query("lastSyncTime") lastSyncTime: Long,
        @Header("Authorization") authorization: String
    ): Response<ApiResponse<DollSyncResponse>>

    // ✅ Запушить куклы на сервер
    @POST("api/dolls/sync")
    suspend fun uploadDollsToServer(
        @Body dolls: List<Doll>,
        @Header("Authorization") authorization: String
    ): Response<ApiResponse<DollUploadResponse>>

    // ✅ CREATE: Создает новую куклу на сервере.
    @POST("api/dolls")
    suspend fun createDoll(
        @Body doll: Doll,
        @Header("Authorization") authorization: String
    ): Response<ApiResponse<Doll>>

    // ✅ UPDATE: Обновляет данные существующей куклы в облаке.
    @PUT("api/dolls/{dollId}")
    suspend fun updateDoll(
        @Path("dollId") dollId: String,
        @Body doll: Doll,
        @Header("Authorization") authorization: String
    ): Response<ApiResponse<Doll>>

    // ✅ DELETE: Удаляет куклу с сервера.
    @DELETE("api/dolls/{dollId}")
    suspend fun deleteDoll(
        @Path("dollId") dollId: String,
        @Header("Authorization") authorization: String
    ): Response<ApiResponse<Void>>

    // ✅ GET BY ID: Получает данные одной куклы с сервера.
    @GET("api/dolls/{dollId}")
    suspend fun getDollById(
        @Path("dollId") dollId: String,
        @Header("Authorization") authorization: String
    ): Response<ApiResponse<Doll>>

    // Количество кукол пользователя на сервере
    @GET("api/dolls/count")
    suspend fun getDollCount(@Header("Authorization") authorization: String): Response<ApiResponse<Map<String, Int>>>
}
