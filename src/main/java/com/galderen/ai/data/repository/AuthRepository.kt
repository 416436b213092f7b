/*
 * Reads the signed-in user's credits from AuthApi, sending the token stored in UserPreferences as
 * a Bearer header, and returns outcomes as Result values instead of throwing. The detailed credit
 * figures can be written into UserProfilePreferences, and logout clears both stores.
 */
package com.galderen.ai.data.repository

import android.util.Log
import com.galderen.ai.data.local.datastore.UserPreferences
import com.galderen.ai.data.local.datastore.UserProfilePreferences
import com.galderen.ai.data.remote.api.AuthApi
import com.galderen.ai.data.remote.api.UserCreditsDetailResponse
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton

/**
 * AuthRepository - 用户认证仓库
 */
@Singleton
class AuthRepository @Inject constructor(
    private val authApi: AuthApi,
    private val userPreferences: UserPreferences,
    private val userProfilePreferences: UserProfilePreferences
) {
    companion object {
        private const val TAG = "AuthRepository"
    }
    
    /**
     * 从后端同步最新的点数信息到本地
     */
    private suspend fun syncCreditsFromBackend() {
        try {
            // Local values change only when the detail request succeeds; a missing token or a
            // non-success HTTP code gives a failed Result, so nothing is written.
            getUserCreditsDetail().onSuccess { detail ->
                // 1. 更新普通积分
                userProfilePreferences.updateVCoin(detail.credits)
                
                // 2. 更新限时积分及其过期时间
                userProfilePreferences.updateLimitedVCoin(
                    detail.limitedCredits, 
                    detail.limitedCreditsExpiry
                )
                
                Log.d(TAG, "Synced credits from backend: credits=${detail.credits}, limited=${detail.limitedCredits}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to sync credits from backend: ${e.message}")
        }
    }

    /**
     * 获取当前用户积分
     */
    suspend fun getUserCredits(): Result<Float> {
        return try {
            // With no stored token, the function returns a failure here, before any network call.
            val token = userPreferences.getAuthToken()
                ?: return Result.failure(IllegalStateException("未登录"))

            val response = authApi.getUserCredits("Bearer $token")
            if (response.isSuccessful) {
                // A successful response with an empty body becomes 0f, so it looks the same as a
                // balance of zero.
                Result.success(response.body() ?: 0f)
            } else {
                Result.failure(IllegalStateException("Failed to load user credits (${response.code()})"))
            }
        } catch (e: CancellationException) {
            // Rethrowing lets coroutine cancellation keep propagating instead of being turned into
            // a failed Result by the catch below.
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 获取详细积分信息（积分、限时积分、过期时间）
     */
    suspend fun getUserCreditsDetail(): Result<com.galderen.ai.data.remote.api.UserCreditsDetailResponse> {
        return try {
            val token = userPreferences.getAuthToken()
                ?: return Result.failure(IllegalStateException("未登录"))

            val response = authApi.getUserCreditsDetail("Bearer $token")
            if (response.isSuccessful) {
                // An empty successful body becomes a default-constructed response rather than a
                // failure.
                Result.success(response.body() ?: com.galderen.ai.data.remote.api.UserCreditsDetailResponse())
            } else {
                Result.failure(IllegalStateException("Failed to load user credits detail (${response.code()})"))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }


    /**
     * 退出登录 (清除 DataStore 信息)
     */
    suspend fun logout() {
        // The two stores are cleared in order with no catch, so an exception here skips clearing
        // the profile.
        userPreferences.clearLoginInfo()
        userProfilePreferences.clearUserProfile()
    }
}
