package com.galderen.ai.ui.viewmodels

/**
 * 手机号修改结果
 */
data class PhoneChangeResult(
    val success: Boolean,
    val message: String
)
