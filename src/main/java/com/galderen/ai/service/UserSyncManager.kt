/*
 * Pulls the signed-in user's profile and membership level from the backend into local preferences,
 * and answers balance questions from the locally cached profile. syncUserInfo reads the stored
 * token, builds a Bearer header, fetches the profile, copies each non-blank text field, then
 * passes the same header to syncMembershipInfo. The V-coin balance is never fetched here.
 * getCurrentVCoinBalance and hasEnoughVCoin only read the first value of the local profile flow.
 */
package com.galderen.ai.service

import android.content.Context
import android.util.Log
import com.galderen.ai.data.local.datastore.UserPreferences
import com.galderen.ai.data.local.datastore.UserProfilePreferences
import com.galderen.ai.data.remote.api.MembershipApi
import com.galderen.ai.data.remote.api.UserProfileApi
import com.galderen.ai.util.MembershipUtils
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * 用户信息同步管理器
 * 负责与后端同步用户资料和会员信息
 */
@Singleton
class UserSyncManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val userPreferences: UserPreferences,
    private val userProfilePreferences: UserProfilePreferences,
    private val userProfileApi: UserProfileApi,
    private val membershipApi: MembershipApi
) {
    
    companion object {
        private const val TAG = "UserSyncManager"
    }
    
    /**
     * 同步用户信息（从后端获取最新数据）
     */
    suspend fun syncUserInfo(): Boolean = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "[SYNC] 开始同步用户信息")
            
            // 检查是否已登录
            val token = userPreferences.getAuthToken()
            // A missing or blank token returns false before any network call, so a logged-out user
            // triggers no request.
            if (token.isNullOrBlank()) {
                Log.w(TAG, "[SYNC] 用户未登录，跳过同步")
                return@withContext false
            }
            
            val bearerToken = "Bearer $token"
            
            // 同步用户资料
            val profileResponse = userProfileApi.getUserProfile(bearerToken)
            // A failed HTTP status or an empty body returns false before anything is written
            // locally.
            if (!profileResponse.isSuccessful) {
                Log.w(TAG, "[SYNC] 获取用户资料失败，HTTP状态码: ${profileResponse.code()}")
                return@withContext false
            }
            val profileData = profileResponse.body()
            if (profileData == null) {
                Log.w(TAG, "[SYNC] 获取用户资料失败，响应体为空")
                return@withContext false
            }
            Log.d(TAG, "[SYNC] 获取用户资料成功: ${profileData.nickname}")
            
            // 更新本地用户资料
            profileData.nickname?.let { 
                if (it.isNotBlank()) {
                    userProfilePreferences.updateNickname(it)
                    Log.d(TAG, "[SYNC] 昵称已更新: $it")
                }
            }
            profileData.signature?.let { 
                if (it.isNotBlank()) {
                    userProfilePreferences.updateSignature(it)
                    Log.d(TAG, "[SYNC] 签名已更新")
                }
            }
            profileData.birthday?.let { 
                if (it.isNotBlank()) {
                    userProfilePreferences.updateBirthday(it)
                    Log.d(TAG, "[SYNC] 生日已更新")
                }
            }
            profileData.avatarUrl?.let {
                if (it.isNotBlank()) {
                    userProfilePreferences.updateAvatar(it)
                    Log.d(TAG, "[SYNC] 头像已更新")
                }
            }
            
            // 同步会员信息
            syncMembershipInfo(bearerToken)
            
            // 读取本地V币余额
            val finalProfile = userProfilePreferences.userProfile.first()
            Log.d(TAG, "[SYNC] 当前本地V币余额: ${finalProfile.vCoin}")
            
            // 注意：V币余额不在此处同步
            Log.d(TAG, "[SYNC] 注意：V币余额会在下次对话时从后端同步")
            
            Log.d(TAG, "[SYNC] 用户信息同步完成")
            return@withContext true
        } catch (e: Exception) {
            // Any exception, including one thrown midway through the field updates, yields false,
            // but updates already written stay saved.
            Log.e(TAG, "[SYNC] 同步用户信息时发生异常", e)
            return@withContext false
        }
    }
    
    /**
     * 同步会员信息
     */
    private suspend fun syncMembershipInfo(token: String) {
        try {
            Log.d(TAG, "[SYNC] 开始同步会员信息")
            
            val membershipResponse = membershipApi.getMembershipInfo(token)
            // This checks the code field of the response wrapper, not the HTTP status. Any value
            // other than 200 skips the update, and a null data field returns silently.
            if (membershipResponse.code != 200) {
                Log.w(TAG, "[SYNC] 获取会员信息失败: ${membershipResponse.message}")
                return
            }
            val membershipData = membershipResponse.data ?: return
            
            // 更新本地VIP等级
            MembershipUtils.saveVipLevel(context, membershipData.level)
            userProfilePreferences.updateVipLevel(membershipData.level)
            Log.d(TAG, "[SYNC] VIP等级已更新: ${membershipData.level}")
        } catch (e: Exception) {
            Log.e(TAG, "[SYNC] 同步会员信息时发生异常", e)
        }
    }
    
    /**
     * 获取当前V币余额（从本地缓存）
     */
    suspend fun getCurrentVCoinBalance(): Float {
        return try {
            val profile = userProfilePreferences.userProfile.first()
            val balance = profile.vCoin
            Log.d(TAG, "[BALANCE] 当前V币余额: $balance")
            balance
        } catch (e: Exception) {
            Log.e(TAG, "[BALANCE] 获取V币余额失败", e)
            // A read failure counts as a zero balance, so hasEnoughVCoin then returns true only
            // for a required amount of 0 or less.
            0f
        }
    }
    
    /**
     * 检查是否有足够的V币
     */
    suspend fun hasEnoughVCoin(requiredAmount: Float): Boolean {
        val currentBalance = getCurrentVCoinBalance()
        // The comparison is inclusive: a balance of 5.0 against a requirement of 5.0 gives true.
        val hasEnough = currentBalance >= requiredAmount
        Log.d(TAG, "[BALANCE] 检查V币是否充足: 当前=$currentBalance, 需要=$requiredAmount, 结果=$hasEnough")
        return hasEnough
    }
}
