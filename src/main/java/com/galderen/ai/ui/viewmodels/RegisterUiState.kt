package com.galderen.ai.ui.viewmodels

/**
 * 注册页面的 UI 状态
 * 默认值表示空表单、无错误、未加载
 */
data class RegisterUiState(
    val phone: String = "",
    val captchaCode: String = "",
    val verificationCode: String = "",
    val password: String = "",
    val confirmPassword: String = "",
    val captchaImage: String? = null,
    val isLoading: Boolean = false,
    val isSendingCode: Boolean = false,
    val isLoadingCaptcha: Boolean = false,
    val phoneError: String? = null,
    val captchaError: String? = null,
    val verificationCodeError: String? = null,
    val passwordError: String? = null,
    val confirmPasswordError: String? = null,
    val errorMessage: String? = null
)
