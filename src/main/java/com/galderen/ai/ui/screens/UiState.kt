/*
 * Three stateless singleton states for a list page, so a when expression over them needs no else
 * branch.
 */
package com.galderen.ai.ui.screens

/**
 * 列表页面的加载状态：加载中、空列表、有数据
 */
sealed class UiState {
    object Loading : UiState()
    object Empty : UiState()
    object Success : UiState()
}
