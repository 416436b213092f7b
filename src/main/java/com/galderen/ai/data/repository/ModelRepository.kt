/*
 * Serves the chat model list from a JSON cache in app files and asks the backend only when forced
 * or when no cache file exists. A fresh list overwrites the cache, so the next unforced call
 * returns it without a network request. Any error is logged and returned as a failed Result.
 */
package com.galderen.ai.data.repository

import android.content.Context
import android.util.Log
import com.galderen.ai.data.local.datastore.UserPreferences
import com.galderen.ai.data.model.AvailableModel
import com.galderen.ai.data.remote.api.AIService
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * 可用模型列表：从后端获取并缓存到 files/available_models.json
 */
@Singleton
class ModelRepository @Inject constructor(
    private val aiService: AIService,
    private val userPreferences: UserPreferences,
    @ApplicationContext private val context: Context
) {
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * A getter, so the File object is rebuilt on each access, always pointing at the same path.
     */
    private val cacheFile: File get() = File(context.filesDir, "available_models.json")

    /**
     * Without forceRefresh a cached list is returned when one exists; otherwise the backend is
     * asked and a successful list replaces the cache.
     */
    suspend fun getAvailableModels(forceRefresh: Boolean): Result<List<AvailableModel>> = withContext(Dispatchers.IO) {
        try {
            if (!forceRefresh && cacheFile.exists()) {
                // A cache file that cannot be decoded throws into the catch below and returns a
                // failure without trying the network.
                return@withContext Result.success(json.decodeFromString<List<AvailableModel>>(cacheFile.readText()))
            }
            // Without a stored token the call fails before any network request, even when
            // forceRefresh is set.
            val token = userPreferences.getAuthToken()
                ?: return@withContext Result.failure(Exception("未登录"))
            val response = aiService.getAvailableModels("Bearer $token")
            val models = response.body()
            if (response.isSuccessful && models != null) {
                // The cache is rewritten only for a successful, non-null list, so a failed request
                // leaves the previous cache in place.
                cacheFile.writeText(json.encodeToString(models))
                Result.success(models)
            } else {
                Result.failure(Exception("获取模型列表失败: ${response.code()}"))
            }
        } catch (e: Exception) {
            Log.e("ModelRepository", "getAvailableModels failed", e)
            Result.failure(e)
        }
    }
}
