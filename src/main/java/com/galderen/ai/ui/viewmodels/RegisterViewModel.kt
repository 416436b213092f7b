/*
 * Runs a phone registration form. Each input handler writes its field into one StateFlow and
 * clears that field's error along with the general message. loadCaptchaImage fetches the image.
 * sendVerificationCode checks the phone and captcha before asking for an SMS code. register checks
 * every field, posts the request, saves login info and the token through UserPreferences, and
 * emits a one-shot success message. HTTP failures, non-200 codes and exceptions all end up in
 * errorMessage, worded by ErrorMessageMapper.
 */
package com.galderen.ai.ui.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galderen.ai.data.local.datastore.UserPreferences
import com.galderen.ai.data.remote.api.AuthApi
import com.galderen.ai.data.remote.api.RegisterRequest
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

/**
 * 注册 ViewModel
 * 图形验证码 → 短信验证码 → 注册；注册成功后像登录一样保存登录信息和 Token
 */
@HiltViewModel
class RegisterViewModel @Inject constructor(
    private val authApi: AuthApi,
    private val userPreferences: UserPreferences
) : ViewModel() {

    companion object {
        // 发送验证码类型：注册（忘记密码为 3）
        private const val SEND_CODE_TYPE_REGISTER = 1
    }

    /**
     * Every change goes through update with copy, so writes from the handlers and the launched
     * coroutines replace only the fields they name.
     */
    private val _uiState = MutableStateFlow(RegisterUiState())
    val uiState: StateFlow<RegisterUiState> = _uiState.asStateFlow()

    /**
     * 注册成功事件，携带提示文字。没有 replay：页面必须在调用 register 之前开始收集。
     */
    private val _registerSuccess = MutableSharedFlow<String>()
    /**
     * The flow has no buffer, so emit in register suspends until every current collector has taken
     * the value. If no one is collecting, emit returns at once and the message is lost.
     */
    val registerSuccess: SharedFlow<String> = _registerSuccess.asSharedFlow()

    fun onPhoneChange(phone: String) {
        // 只保留数字，最多 11 位
        val filteredPhone = phone.filter { it.isDigit() }.take(11)
        // For example, "+86 138-0000-0000" keeps only its digits, "8613800000000", and take(11)
        // then leaves "86138000000".
        _uiState.update { it.copy(phone = filteredPhone, phoneError = null, errorMessage = null) }
    }

    fun onCaptchaCodeChange(code: String) {
        // The captcha is stored as typed, with no filtering; it is only checked for blankness in
        // sendVerificationCode.
        _uiState.update { it.copy(captchaCode = code, captchaError = null, errorMessage = null) }
    }

    fun onVerificationCodeChange(code: String) {
        // 只保留数字，最多 6 位
        val filtered = code.filter { it.isDigit() }.take(6)
        _uiState.update { it.copy(verificationCode = filtered, verificationCodeError = null, errorMessage = null) }
    }

    fun onPasswordChange(password: String) {
        // The password is not trimmed, so spaces count toward the 8 to 20 length limit and must
        // match the confirmation exactly.
        _uiState.update { it.copy(password = password, passwordError = null, errorMessage = null) }
    }

    fun onConfirmPasswordChange(password: String) {
        _uiState.update { it.copy(confirmPassword = password, confirmPasswordError = null, errorMessage = null) }
    }

    /**
     * 获取图形验证码（GET api/captcha/generate），data 为图片字符串
     */
    fun loadCaptchaImage() {
        // The coroutine runs in viewModelScope, so it is cancelled when the ViewModel is cleared.
        // isLoadingCaptcha is reset on every path below.
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingCaptcha = true) }
            try {
                val response = authApi.getCaptchaImage()
                val body = response.body()
                // Success needs all three conditions: an HTTP success, a non-null body and code
                // 200.
                if (response.isSuccessful && body != null && body.code == 200) {
                    _uiState.update { it.copy(captchaImage = body.data, isLoadingCaptcha = false) }
                } else {
                    _uiState.update {
                        it.copy(
                            isLoadingCaptcha = false,
                            errorMessage = if (response.isSuccessful) {
                                ErrorMessageMapper.getFriendlyMessage(body?.message)
                            } else {
                                "获取验证码失败"
                            }
                        )
                    }
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(isLoadingCaptcha = false, errorMessage = ErrorMessageMapper.getExceptionMessage(e))
                }
            }
        }
    }

    /**
     * 发送短信验证码。只有 HTTP 成功且 code 为 200 时返回 true，由调用方开始倒计时。
     */
    suspend fun sendVerificationCode(): Boolean {
        // The request below is built from this snapshot, so edits made while the call is suspended
        // are not sent.
        val state = _uiState.value

        // The phone is checked first and the captcha only after it passes, so one call sets at
        // most one field error.
        val phoneError = validatePhone(state.phone)
        if (phoneError != null) {
            _uiState.update { it.copy(phoneError = phoneError) }
            return false
        }
        if (state.captchaCode.isBlank()) {
            _uiState.update { it.copy(captchaError = "请输入图形验证码") }
            return false
        }

        // The old general error is cleared before the request, so a stale message doesn't sit
        // beside the spinner.
        _uiState.update { it.copy(isSendingCode = true, errorMessage = null) }

        return try {
            val response = authApi.sendVerificationCode(
                SendCodeRequest(
                    phone = state.phone,
                    type = SEND_CODE_TYPE_REGISTER,
                    captchaCode = state.captchaCode
                )
            )
            // The sending flag is reset as soon as any response arrives, before its contents are
            // checked.
            _uiState.update { it.copy(isSendingCode = false) }

            val body = response.body()
            if (response.isSuccessful && body != null && body.code == 200) {
                true
            } else {
                // For an HTTP failure, the message comes from parseErrorBody applied to the raw
                // error body text.
                val message = if (response.isSuccessful) body?.message else parseErrorBody(response.errorBody()?.string())
                _uiState.update { it.copy(errorMessage = ErrorMessageMapper.getFriendlyMessage(message)) }
                false
            }
        } catch (e: Exception) {
            // The exception path also resets isSendingCode, so the send button can't stay stuck in
            // its sending state.
            _uiState.update {
                it.copy(isSendingCode = false, errorMessage = ErrorMessageMapper.getExceptionMessage(e))
            }
            false
        }
    }

    /**
     * 注册（POST api/auth/register），成功后保存登录信息并发出 registerSuccess
     */
    fun register() {
        // All four checks run on one snapshot, and the request uses that same snapshot.
        val state = _uiState.value

        val phoneError = validatePhone(state.phone)
        // onVerificationCodeChange caps input at 6 digits, so only shorter codes reach the length
        // branch. For example, "123" gives "验证码应为6位".
        val codeError = when {
            state.verificationCode.isBlank() -> "请输入短信验证码"
            state.verificationCode.length != 6 -> "验证码应为6位"
            else -> null
        }
        val passwordError = validatePassword(state.password)
        val confirmError = validateConfirmPassword(state.password, state.confirmPassword)
        // Unlike sendVerificationCode, all four errors are written together, so every bad field is
        // marked at once. Fields that now pass get null, which clears their earlier errors.
        if (phoneError != null || codeError != null || passwordError != null || confirmError != null) {
            _uiState.update {
                it.copy(
                    phoneError = phoneError,
                    verificationCodeError = codeError,
                    passwordError = passwordError,
                    confirmPasswordError = confirmError
                )
            }
            // When validation fails, nothing is sent and isLoading is left as it was.
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            try {
                val response = authApi.register(
                    RegisterRequest(
                        phone = state.phone,
                        password = state.password,
                        confirmPassword = state.confirmPassword,
                        verificationCode = state.verificationCode
                    )
                )
                val body = response.body()
                // Comparing body?.code to 200 lets the compiler treat body as non-null on the next
                // line.
                if (response.isSuccessful && body?.code == 200) {
                    val registerData = body.data
                    // An HTTP and code success that carries no data is treated as a failure, and
                    // neither login info nor the event is produced.
                    if (registerData == null) {
                        _uiState.update { it.copy(isLoading = false, errorMessage = "注册失败：返回数据为空") }
                        return@launch
                    }

                    // 与登录相同：保存用户信息及 Token
                    userPreferences.saveLoginInfoWithToken(
                        username = registerData.phone.ifBlank { state.phone },
                        password = state.password,
                        loggedIn = true,
                        rememberMe = false,
                        userId = registerData.userId,
                        token = registerData.token,
                        tokenExpires = registerData.expires
                    )

                    // This runs only after saveLoginInfoWithToken returns. That call saves the
                    // server's phone as the username, falling back to the typed phone when it is
                    // blank, with rememberMe set to false.
                    _uiState.update { it.copy(isLoading = false, errorMessage = null) }

                    val reward = registerData.registerReward
                    // toInt truncates the reward: 50.7f gives "注册成功，获得50 V币奖励". A null or zero
                    // reward gives plain "注册成功".
                    val message = if (reward != null && reward > 0f) {
                        "注册成功，获得${reward.toInt()} V币奖励"
                    } else {
                        "注册成功"
                    }
                    // isLoading is already false here, so the screen is idle when the success
                    // message arrives.
                    _registerSuccess.emit(message)
                } else {
                    // Errors are built the same way as in sendVerificationCode: the body's message
                    // for a non-200 code, the parsed error body for an HTTP failure.
                    val message = if (response.isSuccessful) body?.message else parseErrorBody(response.errorBody()?.string())
                    _uiState.update {
                        it.copy(isLoading = false, errorMessage = ErrorMessageMapper.getFriendlyMessage(message))
                    }
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(isLoading = false, errorMessage = ErrorMessageMapper.getExceptionMessage(e))
                }
            }
        }
    }

    // 错误响应体为 JSON 时取 message，否则原样返回
    private fun parseErrorBody(errorBody: String?): String? {
        // A null or blank body becomes null, so ErrorMessageMapper receives null rather than an
        // empty string.
        if (errorBody.isNullOrBlank()) return null
        return try {
            // If the key is missing, optString returns the whole text, so {"error":"x"} comes back
            // unchanged. Text that isn't JSON, such as "Bad Gateway", throws and is returned as it
            // is by the catch.
            JSONObject(errorBody).optString("message", errorBody)
        } catch (e: Exception) {
            errorBody
        }
    }

    private fun validatePhone(phone: String): String? {
        // The first failing check wins. For example, "12345678901" passes the length check but
        // fails the pattern, which requires 1 followed by 3 to 9 and nine more digits, giving
        // "手机号格式不正确".
        return when {
            phone.isBlank() -> "手机号不能为空"
            phone.length != 11 -> "手机号应为11位"
            !phone.matches(Regex("^1[3-9]\\d{9}$")) -> "手机号格式不正确"
            else -> null
        }
    }

    // 与重置密码相同的规则：8-20 位，包含字母和数字
    private fun validatePassword(password: String): String? {
        // The checks run in order: "abc" gives "密码至少8位", and "abcdefgh" gives "密码必须包含数字". isLetter
        // accepts any Unicode letter, not only Latin ones.
        return when {
            password.isBlank() -> "密码不能为空"
            password.length < 8 -> "密码至少8位"
            password.length > 20 -> "密码最多20位"
            !password.any { it.isLetter() } -> "密码必须包含字母"
            !password.any { it.isDigit() } -> "密码必须包含数字"
            else -> null
        }
    }

    private fun validateConfirmPassword(password: String, confirm: String): String? {
        // Blank is checked before equality, and the comparison is exact and case-sensitive.
        return when {
            confirm.isBlank() -> "请确认密码"
            password != confirm -> "两次输入的密码不一致"
            else -> null
        }
    }
}
