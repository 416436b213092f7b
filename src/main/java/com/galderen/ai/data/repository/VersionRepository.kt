/*
 * Calls the version-check API on the IO dispatcher and wraps the outcome in a Result instead of
 * throwing. A non-successful response or an empty body becomes a failure carrying the HTTP status
 * code. Any exception from the call is caught and returned as a failure.
 */
package com.galderen.ai.data.repository

import com.galderen.ai.data.model.VersionCheckResult
import com.galderen.ai.data.remote.api.VersionApi
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
class VersionRepository @Inject constructor(
    private val versionApi: VersionApi
) {
    suspend fun checkVersion(versionCode: Int, channel: String = "official"): Result<VersionCheckResult> {
        return withContext(Dispatchers.IO) {
            try {
                val response = versionApi.checkVersion(versionCode, channel)
                // Checking the body here makes the non-null assertion on the next line hold.
                if (response.isSuccessful && response.body() != null) {
                    Result.success(response.body()!!)
                } else {
                    Result.failure(Exception("版本检查失败: ${response.code()}"))
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }
}
