/*
 * Stores each password edit exactly as typed, with no filtering, and clears any error left from an
 * earlier attempt.
 */
package com.galderen.ai.ui.screens.settings

import androidx.compose.runtime.MutableState

class PasswordChanged(
    private val password: MutableState<String>,
    private val errorMessage: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(value: String) {
        password.value = value
        errorMessage.value = null
    }
}
