/*
 * Immutable state for a forgot-password screen: inputs, captcha image, loading flags, per-field
 * errors and current step.
 */
package com.galderen.ai.ui.viewmodels

/**
 * All defaults give the starting state: empty inputs, no errors, step 1.
 */
data class ForgotPasswordUiState(
    val phone: String = "",
    val captchaCode: String = "",
    val verificationCode: String = "",
    val captchaImage: String? = null,
    val isLoading: Boolean = false,
    val isSendingCode: Boolean = false,
    val isLoadingCaptcha: Boolean = false,
    val phoneError: String? = null,
    val captchaError: String? = null,
    val verificationCodeError: String? = null,
    val errorMessage: String? = null,
    val step: Int = 1
)
