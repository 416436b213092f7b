package com.galderen.ai.ui.viewmodels

/**
 * 修改密码页面的 UI 状态
 */
sealed class ChangePasswordUiState {
    /** 空闲状态 */
    data object Idle : ChangePasswordUiState()

    /** 加载中（API 请求进行中） */
    data object Loading : ChangePasswordUiState()

    /** 密码修改成功 */
    data class Success(val message: String) : ChangePasswordUiState()

    /** 错误状态（API 返回错误或网络异常） */
    data class Error(
        val message: String,
        val field: ErrorField? = null  // 关联到哪个输入框
    ) : ChangePasswordUiState()
}
