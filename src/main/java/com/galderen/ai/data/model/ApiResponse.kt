package com.galderen.ai.data.model

/**
 * 后端统一响应包装 {code, message, data}，code 为 200 表示成功
 */
data class ApiResponse<T>(
    val code: Int,
    val message: String?,
    val data: T?
)
