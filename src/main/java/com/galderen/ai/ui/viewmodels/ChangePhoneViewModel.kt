/*
 * Wraps four token-authenticated phone-change requests (password check, eligibility check, sending
 * a code to the new number, and the change itself) as suspend functions that run on the IO
 * dispatcher. Each call returns a PhoneChangeResult holding a success flag and a message, and any
 * Exception becomes a failure result instead of being rethrown. A call succeeds only when the HTTP
 * response is successful and the body code is 200. The server's message is used when present, with
 * a fixed fallback for each kind of failure. The class keeps no state between calls and enforces
 * no order among them.
 */
package com.galderen.ai.ui.viewmodels

import androidx.lifecycle.ViewModel
import com.galderen.ai.data.local.datastore.UserPreferences
import com.galderen.ai.data.remote.api.PhoneChangeApi
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 更换手机号ViewModel
 */
@HiltViewModel
class ChangePhoneViewModel @Inject constructor(
    private val phoneChangeApi: PhoneChangeApi,
    private val userPreferences: UserPreferences
) : ViewModel() {

    /**
     * Reads the stored token on every call, so each request uses whatever token is current, and
     * prefixes it with "Bearer ".
     */
    private suspend fun getAuthToken(): String {
        return "Bearer ${userPreferences.getAuthToken()}"
    }

    /**
     * 验证密码
     */
    suspend fun verifyPassword(password: String): PhoneChangeResult = withContext(Dispatchers.IO) {
        try {
            val token = getAuthToken()
            // Sends the password as a single-entry map under the key "password".
            val response = phoneChangeApi.verifyPasswordForPhoneChange(token, mapOf("password" to password))
            if (response.isSuccessful) {
                val body = response.body()
                // A null body also fails this test, so an HTTP 200 with body code 400, or with no
                // body, takes the else branch and shows the server message or "密码错误".
                if (body?.code == 200) {
                    PhoneChangeResult(true, body.message ?: "验证成功")
                } else {
                    PhoneChangeResult(false, body?.message ?: "密码错误")
                }
            } else {
                // For a non-successful HTTP status the body is not read, and a fixed retry message
                // is returned.
                PhoneChangeResult(false, "验证失败，请稍后重试")
            }
        } catch (e: Exception) {
            // Network and parsing exceptions both end here with the same connection message.
            PhoneChangeResult(false, "网络错误，请检查网络连接")
        }
    }

    /**
     * 检查是否可以更换手机号
     */
    suspend fun checkCanChangePhone(): PhoneChangeResult = withContext(Dispatchers.IO) {
        try {
            val token = getAuthToken()
            // Only the token is sent; this request has no body.
            val response = phoneChangeApi.canChangePhone(token)
            if (response.isSuccessful) {
                val body = response.body()
                if (body?.code == 200) {
                    PhoneChangeResult(true, body?.message ?: "可以更换")
                } else {
                    PhoneChangeResult(false, body?.message ?: "暂时无法更换手机号")
                }
            } else {
                PhoneChangeResult(false, "检查失败，请稍后重试")
            }
        } catch (e: Exception) {
            PhoneChangeResult(false, "网络错误，请检查网络连接")
        }
    }

    /**
     * 发送验证码到新手机号
     */
    suspend fun sendVerificationCode(newPhone: String): PhoneChangeResult = withContext(Dispatchers.IO) {
        try {
            val token = getAuthToken()
            // The new number goes out under the key "newPhone" exactly as given, with no format
            // check here.
            val response = phoneChangeApi.sendVerificationCodeForPhoneChange(token, mapOf("newPhone" to newPhone))
            if (response.isSuccessful) {
                val body = response.body()
                if (body?.code == 200) {
                    PhoneChangeResult(true, body.message ?: "验证码已发送")
                } else {
                    PhoneChangeResult(false, body?.message ?: "发送失败")
                }
            } else {
                PhoneChangeResult(false, "发送失败，请稍后重试")
            }
        } catch (e: Exception) {
            PhoneChangeResult(false, "网络错误，请检查网络连接")
        }
    }

    /**
     * 更换手机号
     */
    suspend fun changePhone(newPhone: String, verificationCode: String): PhoneChangeResult = withContext(Dispatchers.IO) {
        try {
            val token = getAuthToken()
            // Sends both values in one map; on success only a message comes back, and nothing in
            // UserPreferences is updated here.
            val response = phoneChangeApi.changePhone(token, mapOf(
                "newPhone" to newPhone,
                "verificationCode" to verificationCode
            ))
            if (response.isSuccessful) {
                val body = response.body()
                if (body?.code == 200) {
                    PhoneChangeResult(true, body.message ?: "更换成功")
                } else {
                    PhoneChangeResult(false, body?.message ?: "更换失败")
                }
            } else {
                PhoneChangeResult(false, "更换失败，请稍后重试")
            }
        } catch (e: Exception) {
            PhoneChangeResult(false, "网络错误，请检查网络连接")
        }
    }
}
