/*
 * Holds the profile editor's state and saves edits on the device first, then to the backend.
 * userProfile is collected from the preferences flow, starting from an empty UserProfile until the
 * first value arrives. saveProfile stores nickname, signature, birthday and gender locally and
 * then syncs them, while updateAvatar does the same for the avatar in its own coroutine. Backend
 * sync needs a stored auth token; without one, or on any failure, only the local copy changes and
 * the result is just logged.
 */
package com.galderen.ai.ui.viewmodels

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galderen.ai.data.local.datastore.UserPreferences
import com.galderen.ai.data.local.datastore.UserProfilePreferences
import com.galderen.ai.data.model.UserProfile
import com.galderen.ai.data.remote.api.UserProfileApi
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

// 个人资料编辑 VM，用于加载和保存昵称签名头像
@HiltViewModel // 使用 Hilt 注入依赖
class EditProfileViewModel @Inject constructor(
    private val userProfilePreferences: UserProfilePreferences, // 注入用户资料偏好设置
    private val userProfileApi: UserProfileApi, // 注入用户资料 API
    private val userPreferences: UserPreferences // 注入用户偏好设置（获取 token）
) : ViewModel() {

    companion object {
        private const val TAG = "EditProfileViewModel"
    }

    // 从 DataStore 读取用户资料，作为 StateFlow 供 UI 收集
    val userProfile: StateFlow<UserProfile> = userProfilePreferences.userProfile
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UserProfile()) // 配置共享策略

    // 先写入本地，再同步到后端
    suspend fun saveProfile(nickname: String, signature: String, birthday: String = "", gender: String = "保密") {
        // Local writes come first and are never rolled back, so the device copy can run ahead of
        // the server when the sync fails.
        userProfilePreferences.updateNickname(nickname)
        userProfilePreferences.updateSignature(signature)
        userProfilePreferences.updateBirthday(birthday)
        userProfilePreferences.updateGender(gender)
        // Runs after all four local writes, so a suspended caller also waits for the network
        // attempt.
        syncProfileToBackend(nickname, signature, birthday, gender)
    }

    fun updateAvatar(avatarUri: String) {
        viewModelScope.launch {
            userProfilePreferences.updateAvatar(avatarUri)
            // With no token the avatar is kept only locally and nothing is retried later.
            val token = userPreferences.getAuthToken() ?: return@launch
            try {
                val response = userProfileApi.updateAvatar("Bearer $token", avatarUri)
                if (response.isSuccessful) {
                    Log.d(TAG, "头像同步到后端成功")
                } else {
                    Log.e(TAG, "头像同步到后端失败: ${response.code()}")
                }
            } catch (e: Exception) {
                Log.e(TAG, "头像同步到后端异常: ${e.message}")
            }
        }
    }

    /**
     * Never throws; every outcome is only logged, so saveProfile's caller cannot tell whether the
     * backend accepted the data.
     */
    private suspend fun syncProfileToBackend(nickname: String, signature: String, birthday: String, gender: String) {
        val token = userPreferences.getAuthToken()
        if (token == null) {
            Log.w(TAG, "未登录，无法同步资料到后端")
            return
        }
        try {
            // Blank values are sent as null, e.g. a nickname of "  " becomes null, while the
            // default gender "保密" is not blank and is sent.
            val response = userProfileApi.updateUserProfile(
                authorization = "Bearer $token",
                nickname = nickname.takeIf { it.isNotBlank() },
                signature = signature.takeIf { it.isNotBlank() },
                birthday = birthday.takeIf { it.isNotBlank() },
                gender = gender.takeIf { it.isNotBlank() }
            )
            if (response.isSuccessful) {
                val body = response.body()
                // HTTP success alone is not enough; a null body or a false success flag is logged
                // as a failure.
                if (body?.success == true) {
                    Log.d(TAG, "用户资料同步到后端成功")
                } else {
                    Log.w(TAG, "用户资料同步到后端失败: ${body?.message}")
                }
            } else {
                Log.e(TAG, "用户资料同步到后端失败: ${response.code()}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "用户资料同步到后端异常: ${e.message}")
        }
    }
}
