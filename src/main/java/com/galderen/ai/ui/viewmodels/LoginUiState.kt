/*
 * Immutable snapshot of the login form's input, loading flag and optional error text.
 */
package com.galderen.ai.ui.viewmodels

data class LoginUiState(
    val userName: String = "",
    val password: String = "",
    val rememberMe: Boolean = false,
    val isLoading: Boolean = false,
    val errorMessage: String? = null
)
