/*
 * Decides whether startup goes to "login" or "main", using the stored auth token and the current
 * session's userId. Two shared flags frame the work: isValidating blocks a second run while one is
 * in progress, and isLoading shows progress. Both are set before any checks and reset in finally.
 * A successful server-side validation also starts the token validation service and a background
 * V-coin sync. Any failure clears the login state.
 */
package com.galderen.ai

import android.util.Log
import androidx.compose.runtime.State
import androidx.lifecycle.lifecycleScope
import com.galderen.ai.data.model.AuthSession
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

internal suspend fun MainActivity.CheckStartupLogin(
    isValidating: androidx.compose.runtime.MutableState<Boolean>,
    isLoading: androidx.compose.runtime.MutableState<Boolean>,
    startupDestinationState: androidx.compose.runtime.MutableState<String?>,
    authSessionState: State<AuthSession?>,
) {
    // With no session yet, nothing runs and neither flag changes.
    val authSession = authSessionState.value ?: return
    // 防止重复执行
    if (isValidating.value) return
    
    isLoading.value = true
    isValidating.value = true
    try {
        val authToken = userPreferences.getAuthToken()
        val userId = authSession.userId
        
        // A blank token or a userId of -1 both count as no login.
        if (authToken.isNullOrBlank() || userId == -1) {
            // 没有有效的登录信息，跳转到登录页
            Log.d("MainActivity", "没有有效的登录信息，跳转到登录页")
            startupDestinationState.value = "login"
        } else {
            // 有登录信息，先验证登录状态
            Log.d("MainActivity", "验证登录状态并恢复用户数据，userId: $userId")
            val loginValidated = validateAndRestoreLoginState(authToken, userId)
            
            if (loginValidated) {
                // 登录验证成功，跳转到主界面
                startupDestinationState.value = "main"
                // 登录验证成功后启动Token验证服务
                startTokenValidationService()
                
                // [VCOIN] 登录成功后同步V币余额
                lifecycleScope.launch {
                    // Launched on its own so the balance sync never holds the flags; its errors
                    // are caught inside.
                    SyncVCoinBalanceAfterLogin()
                }
            } else {
                // 登录验证失败，清除登录状态并跳转到登录页
                Log.w("MainActivity", "登录状态验证失败，清除登录状态")
                clearLoginState()
                startupDestinationState.value = "login"
            }
        }
    } catch (e: CancellationException) {
        // Rethrown so that a cancelled coroutine does not clear the login state.
        throw e
    } catch (e: Exception) {
        // Any other failure during validation also clears the login state and falls back to login.
        Log.e("MainActivity", "验证登录状态时出错", e)
        // 出错时也清除登录状态
        clearLoginState()
        startupDestinationState.value = "login"
    } finally {
        // Resetting in finally means the reentry guard never stays stuck after cancellation or an
        // error.
        isValidating.value = false
        isLoading.value = false
    }
}
