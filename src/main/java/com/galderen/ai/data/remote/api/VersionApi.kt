/*
 * Declares a suspending Retrofit call that checks for updates from an integer version, sending
 * channel official unless told otherwise.
 */
package com.galderen.ai.data.remote.api

import com.galderen.ai.data.model.VersionCheckResult
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface VersionApi {
    @GET("api/version/check")
    suspend fun checkVersion(
        @Query("current_version") currentVersion: Int,
        @Query("channel") channel: String = "official"
    ): Response<VersionCheckResult>
}
