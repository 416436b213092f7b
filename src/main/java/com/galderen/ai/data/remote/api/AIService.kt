/*
 * Declares suspend calls for chat and for listing available models; the model list is fetched with
 * an Authorization header.
 */
package com.galderen.ai.data.remote.api

import com.galderen.ai.data.model.AvailableModel
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header

interface AIService {
    suspend fun chat(
        request: DialogApiRequest,
        username: String,
        password: String
    ): DialogApiResponse

    /**
     * The leading slash resolves against the host root, not the base URL's path.
     */
    @GET("/backend/models/available")
    suspend fun getAvailableModels(
        @Header("Authorization") authorization: String
    ): Response<List<AvailableModel>>
}
