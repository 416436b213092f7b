/*
 * Sends a password change request with the stored auth token and exposes the outcome as a
 * read-only ChangePasswordUiState flow. Each changePassword call moves the state to Loading and
 * then to Success or Error. When the HTTP status is not successful, the raw error text goes to
 * both private helpers: one for the message and one for the input field. Both the success-body
 * path and the error-body path map codes 4003, 4004 and 4006 to the same fields. resetState puts
 * the state back to Idle.
 */
package com.galderen.ai.ui.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.galderen.ai.data.local.datastore.UserPreferences
import com.galderen.ai.data.remote.api.AuthApi
import com.galderen.ai.data.remote.api.ChangePasswordRequest

import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

import org.json.JSONObject

@HiltViewModel
class ChangePasswordViewModel @Inject constructor(
    private val authApi: AuthApi,
    private val userPreferences: UserPreferences
) : ViewModel() {

    /**
     * Starts as Idle, and only this class writes it.
     */
    private val _uiState = MutableStateFlow<ChangePasswordUiState>(ChangePasswordUiState.Idle)
    val uiState: StateFlow<ChangePasswordUiState> = _uiState

    fun changePassword(oldPassword: String, newPassword: String, confirmPassword: String) {
        viewModelScope.launch {
            // Loading is set before the token check, so even the not-logged-in case passes through
            // Loading first.
            _uiState.value = ChangePasswordUiState.Loading

            try {
                val token = userPreferences.getAuthToken()
                // A null or blank token stops before any network call and gives an Error with no
                // field.
                if (token.isNullOrBlank()) {
                    _uiState.value = ChangePasswordUiState.Error("用户未登录")
                    return@launch
                }

                val response = authApi.changePassword(
                    "Bearer $token",
                    ChangePasswordRequest(
                        oldPassword = oldPassword,
                        newPassword = newPassword,
                        confirmPassword = confirmPassword
                    )
                )

                if (response.isSuccessful) {
                    val body = response.body()
                    // An HTTP success alone is not enough: for example, HTTP 200 with body code
                    // 4004 becomes an Error on CONFIRM_PASSWORD.
                    if (body != null && body.code == 200) {
                        _uiState.value = ChangePasswordUiState.Success(body.message ?: "密码修改成功")
                    } else {
                        // 根据后端 code 定位到具体字段
                        val field = when (body?.code) {
                            4003 -> ErrorField.NEW_PASSWORD
                            4004 -> ErrorField.CONFIRM_PASSWORD
                            4006 -> ErrorField.OLD_PASSWORD
                            else -> null
                        }
                        val errorMessage = body?.message ?: "密码修改失败"
                        _uiState.value = ChangePasswordUiState.Error(errorMessage, field)
                    }
                } else {
                    // The error body is read into one string, because an OkHttp response body can
                    // be consumed only once, and both helpers reuse that string.
                    val errorBody = response.errorBody()?.string()
                    val errorMessage = parseErrorMessage(errorBody)
                    val field = determineErrorField(errorBody)
                    _uiState.value = ChangePasswordUiState.Error(errorMessage, field)
                }
            } catch (e: Exception) {
                // 网络异常（超时、无法连接等）
                _uiState.value = ChangePasswordUiState.Error("网络错误，请检查网络连接")
            }
        }
    }

    // 从错误响应体中取出 message；非 JSON 时短文本原样返回
    private fun parseErrorMessage(errorBody: String?): String {
        if (errorBody.isNullOrBlank()) {
            return "密码修改失败"
        }
        return try {
            // If the JSON has no message key, for example {"code":4003}, the default text is used.
            JSONObject(errorBody).optString("message", "密码修改失败")
        } catch (e: Exception) {
            // Non-JSON text under 100 characters is shown as-is, and longer text is replaced by
            // the default.
            if (errorBody.length < 100) errorBody else "密码修改失败"
        }
    }

    // 根据错误响应体中的 code 定位到具体字段
    private fun determineErrorField(errorBody: String?): ErrorField? {
        if (errorBody.isNullOrBlank()) {
            return null
        }
        return try {
            // If the code key is missing, optInt returns 0, which falls to else and gives no
            // field.
            when (JSONObject(errorBody).optInt("code")) {
                4003 -> ErrorField.NEW_PASSWORD
                4004 -> ErrorField.CONFIRM_PASSWORD
                4006 -> ErrorField.OLD_PASSWORD
                else -> null
            }
        } catch (e: Exception) {
            null
        }
    }

    fun resetState() {
        _uiState.value = ChangePasswordUiState.Idle
    }
}
