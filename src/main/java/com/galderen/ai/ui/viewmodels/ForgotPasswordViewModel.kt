/*
 * Drives a forgot-password form: it keeps the whole form in one StateFlow, filters and validates
 * input, loads a captcha image, asks the server to send an SMS code, and passes the phone and code
 * on to the reset screen. Each input handler clears its own field error and the shared error
 * message, so old errors disappear as the user types. The expected order is loadCaptchaImage, then
 * sendVerificationCode once the captcha is typed, then verifyAndProceed once the SMS code is
 * typed. loadCaptchaImage and verifyAndProceed launch their own coroutines, while
 * sendVerificationCode suspends in the caller's scope and reports success as a Boolean.
 */
package com.galderen.ai.ui.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galderen.ai.data.remote.api.AuthApi
import com.galderen.ai.data.remote.api.SendCodeRequest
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
class ForgotPasswordViewModel @Inject constructor(
    private val authApi: AuthApi
) : ViewModel() {

    /**
     * Emitted only after local checks pass; nothing in this class checks the code with the server
     * before navigating.
     */
    data class ResetPasswordNavData(
        val phone: String,
        val code: String
    )

    private val _uiState = MutableStateFlow(ForgotPasswordUiState())
    val uiState: StateFlow<ForgotPasswordUiState> = _uiState.asStateFlow()

    /**
     * Replay is zero, so an emission made while the screen is not collecting is dropped rather
     * than queued.
     */
    private val _navigateToResetPassword = MutableSharedFlow<ResetPasswordNavData>()
    val navigateToResetPassword: SharedFlow<ResetPasswordNavData> = _navigateToResetPassword.asSharedFlow()

    fun onPhoneChange(phone: String) {
        /**
         * Keeps digits only, then cuts to 11, e.g. "138-0013-8000 99" becomes "13800138000".
         */
        val filteredPhone = phone.filter { it.isDigit() }.take(11)
        _uiState.update { it.copy(phone = filteredPhone, phoneError = null, errorMessage = null) }
    }

    fun onCaptchaCodeChange(code: String) {
        _uiState.update { it.copy(captchaCode = code, captchaError = null, errorMessage = null) }
    }

    fun onVerificationCodeChange(code: String) {
        // Same filtering as the phone, capped at six digits.
        val filtered = code.filter { it.isDigit() }.take(6)
        _uiState.update { it.copy(verificationCode = filtered, verificationCodeError = null, errorMessage = null) }
    }

    fun loadCaptchaImage() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingCaptcha = true) }
            try {
                val response = authApi.getCaptchaImage()
                if (response.isSuccessful) {
                    val body = response.body()
                    // An HTTP success is not enough: the response body must also carry code 200
                    // before its data is stored as the captcha image.
                    if (body != null && body.code == 200) {
                        _uiState.update {
                            it.copy(
                                captchaImage = body.data,
                                isLoadingCaptcha = false
                            )
                        }
                    } else {
                        _uiState.update {
                            it.copy(
                                isLoadingCaptcha = false,
                                errorMessage = ErrorMessageMapper.getFriendlyMessage(body?.message) ?: "获取验证码失败"
                            )
                        }
                    }
                } else {
                    _uiState.update {
                        it.copy(
                            isLoadingCaptcha = false,
                            errorMessage = "获取验证码失败"
                        )
                    }
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        isLoadingCaptcha = false,
                        errorMessage = ErrorMessageMapper.getFriendlyMessage(e.message) ?: "获取验证码失败"
                    )
                }
            }
        }
    }

    /**
     * Returns true only for HTTP success plus body code 200; every other path sets a field error
     * or errorMessage and returns false.
     */
    suspend fun sendVerificationCode(): Boolean {
        // Snapshot taken once, so edits made during the request do not change what is sent.
        val state = _uiState.value

        // Validate phone
        val phoneError = validatePhone(state.phone)
        if (phoneError != null) {
            _uiState.update { it.copy(phoneError = phoneError) }
            return false
        }

        // Validate captcha
        if (state.captchaCode.isNullOrBlank()) {
            _uiState.update { it.copy(captchaError = "请输入图形验证码") }
            return false
        }

        // Cleared again both after the response and in the catch, so the flag cannot stay set
        // after a failure.
        _uiState.update { it.copy(isSendingCode = true) }

        return try {
            val response = authApi.sendVerificationCode(
                SendCodeRequest(
                    phone = state.phone,
                    type = 3, // 忘记密码
                    captchaCode = state.captchaCode
                )
            )

            _uiState.update { it.copy(isSendingCode = false) }

            if (response.isSuccessful) {
                val body = response.body()
                if (body != null && body.code == 200) {
                    true
                } else {
                    _uiState.update {
                        it.copy(errorMessage = ErrorMessageMapper.getFriendlyMessage(body?.message) ?: "发送失败")
                    }
                    false
                }
            } else {
                // The error body stream is read once here and reused by both branches below.
                val errorBody = response.errorBody()?.string()
                val errorMsg = try {
                    // A missing body parses as an empty object, so optString yields the default; a
                    // non-JSON body throws, and the catch maps the raw text instead.
                    val jsonObject = org.json.JSONObject(errorBody ?: "{}")
                    val message = jsonObject.optString("message", "发送失败")
                    ErrorMessageMapper.getFriendlyMessage(message) ?: "发送失败"
                } catch (e: Exception) {
                    ErrorMessageMapper.getFriendlyMessage(errorBody) ?: "发送失败"
                }
                _uiState.update { it.copy(errorMessage = errorMsg) }
                false
            }
        } catch (e: Exception) {
            _uiState.update {
                it.copy(
                    isSendingCode = false,
                    errorMessage = ErrorMessageMapper.getFriendlyMessage(e.message) ?: "发送失败"
                )
            }
            false
        }
    }

    fun verifyAndProceed() {
        val state = _uiState.value

        // Validate phone
        val phoneError = validatePhone(state.phone)
        if (phoneError != null) {
            _uiState.update { it.copy(phoneError = phoneError) }
            return
        }

        // Validate verification code
        if (state.verificationCode.isNullOrBlank()) {
            _uiState.update { it.copy(verificationCodeError = "请输入短信验证码") }
            return
        }

        // Input is already digits-only, so this rejects only one to five digits.
        if (state.verificationCode.length != 6) {
            _uiState.update { it.copy(verificationCodeError = "验证码应为6位") }
            return
        }

        // Navigate to reset password screen
        viewModelScope.launch {
            // Sent from a coroutine because emit suspends until collectors receive it; the state
            // snapshot is taken before launching.
            _navigateToResetPassword.emit(
                ResetPasswordNavData(
                    phone = state.phone,
                    code = state.verificationCode
                )
            )
        }
    }

    /**
     * Returns the first error message or null. Example: "12345678901" passes the blank and length
     * checks but fails the pattern, whose second digit must be 3–9.
     */
    private fun validatePhone(phone: String): String? {
        return when {
            phone.isBlank() -> "手机号不能为空"
            phone.length != 11 -> "手机号应为11位"
            !phone.matches(Regex("^1[3-9]\\d{9}$")) -> "手机号格式不正确"
            else -> null
        }
    }
}
