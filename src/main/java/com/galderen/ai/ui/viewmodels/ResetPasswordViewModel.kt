/*
 * Holds the reset-password form for a phone number and verification code, checks the new and
 * confirmation passwords locally, then sends them to the auth API and reports the result. `init`
 * must run before `resetPassword`, because the request sends the phone and code stored in state.
 * Each field-change handler clears the error for its own field. A reset counts as successful only
 * when the HTTP call succeeds and the body's code is 200, and success fires a one-shot
 * `resetSuccess` event. Every failure path sets `errorMessage` through `ErrorMessageMapper`, using
 * a fixed fallback message when the mapper returns null.
 */
package com.galderen.ai.ui.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.galderen.ai.data.remote.api.AuthApi
import com.galderen.ai.data.remote.api.ResetPasswordRequest
import com.galderen.ai.ui.components.ErrorMessageMapper

import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import org.json.JSONObject

@HiltViewModel
class ResetPasswordViewModel @Inject constructor(
    private val authApi: AuthApi
) : ViewModel() {

    private val _uiState = MutableStateFlow(ResetPasswordUiState())
    val uiState: StateFlow<ResetPasswordUiState> = _uiState.asStateFlow()

    /**
     * Has no replay or buffer, so `emit` waits for active collectors, and an event emitted while
     * nothing is collecting is dropped.
     */
    private val _resetSuccess = MutableSharedFlow<Unit>()
    val resetSuccess: SharedFlow<Unit> = _resetSuccess.asSharedFlow()

    /**
     * The phone and code are not edited on this screen; they are sent unchanged from state when
     * `resetPassword` runs.
     */
    fun init(phone: String, code: String) {
        _uiState.update { it.copy(phone = phone, code = code) }
    }

    fun onNewPasswordChange(password: String) {
        _uiState.update { it.copy(newPassword = password, passwordError = null) }
    }

    fun onConfirmPasswordChange(password: String) {
        _uiState.update { it.copy(confirmPassword = password, confirmPasswordError = null) }
    }

    fun resetPassword() {
        // The request is built from this snapshot, so edits made while it is in flight don't
        // change what is sent.
        val state = _uiState.value
        val passwordError = validatePassword(state.newPassword)
        val confirmError = validateConfirmPassword(state.newPassword, state.confirmPassword)
        // Both checks run before returning, so both fields can show errors at once. For example,
        // newPassword "abc12345" with an empty confirmation gives no password error but a confirm
        // error, and no request is sent.
        if (passwordError != null || confirmError != null) {
            _uiState.update { it.copy(passwordError = passwordError, confirmPasswordError = confirmError) }
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            try {
                val response = authApi.resetPassword(
                    ResetPasswordRequest(
                        phone = state.phone,
                        code = state.code,
                        newPassword = state.newPassword,
                        confirmPassword = state.confirmPassword
                    )
                )
                if (response.isSuccessful) {
                    val body = response.body()
                    // A 2xx status alone is not success: the body's code must be 200. A null body
                    // takes the error branch.
                    if (body?.code == 200) {
                        _uiState.update { it.copy(isLoading = false) }
                        _resetSuccess.emit(Unit)
                    } else {
                        _uiState.update { it.copy(isLoading = false, errorMessage = ErrorMessageMapper.getFriendlyMessage(body?.message) ?: "重置密码失败") }
                    }
                } else {
                    // `string()` consumes the body, so the text is read once and reused by the
                    // non-JSON fallback below.
                    val errorBody = response.errorBody()?.string()
                    try {
                        // A missing error body becomes "{}", so `optString` returns the fallback
                        // message.
                        val json = JSONObject(errorBody ?: "{}")
                        val message = json.optString("message", "重置密码失败")
                        val friendlyMessage = ErrorMessageMapper.getFriendlyMessage(message) ?: "重置密码失败"
                        _uiState.update { it.copy(isLoading = false, errorMessage = friendlyMessage) }
                    } catch (e: Exception) {
                        // Error body is not JSON; map the raw text instead
                        val friendlyMessage = ErrorMessageMapper.getFriendlyMessage(errorBody) ?: "重置密码失败"
                        _uiState.update { it.copy(isLoading = false, errorMessage = friendlyMessage) }
                    }
                }
            } catch (e: Exception) {
                // Catches exceptions thrown by the call itself, such as network errors. The
                // exception message may be null, in which case the fixed fallback applies if the
                // mapper gives nothing.
                _uiState.update { it.copy(isLoading = false, errorMessage = ErrorMessageMapper.getFriendlyMessage(e.message) ?: "重置密码失败") }
            }
        }
    }

    /**
     * The rules are checked in order and the first failure is returned. Length must be 8 to 20
     * inclusive. For example, "1234567" fails on length, and "abcdefgh" passes length but fails
     * the digit rule.
     */
    private fun validatePassword(password: String): String? {
        return when {
            password.isBlank() -> "密码不能为空"
            password.length < 8 -> "密码至少8位"
            password.length > 20 -> "密码最多20位"
            !password.any { it.isLetter() } -> "密码必须包含字母"
            !password.any { it.isDigit() } -> "密码必须包含数字"
            else -> null
        }
    }

    /**
     * Checks only that the confirmation is non-blank and equal to the password; strength rules
     * come from `validatePassword`.
     */
    private fun validateConfirmPassword(password: String, confirm: String): String? {
        return when {
            confirm.isBlank() -> "请确认密码"
            password != confirm -> "两次输入的密码不一致"
            else -> null
        }
    }
}
