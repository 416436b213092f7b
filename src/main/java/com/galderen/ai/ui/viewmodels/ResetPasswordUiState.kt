package com.galderen.ai.ui.viewmodels

/**
 * 重置密码页面的 UI 状态
 * phone 和 code 由上一步（忘记密码）通过 init 传入；默认值表示空表单、无错误、未加载
 */
data class ResetPasswordUiState(
    val phone: String = "",
    val code: String = "",
    val newPassword: String = "",
    val confirmPassword: String = "",
    val passwordError: String? = null,
    val confirmPasswordError: String? = null,
    val errorMessage: String? = null,
    val isLoading: Boolean = false
)
