/*
 * Handles edits to the new phone field by keeping only digits, at most 11 of them, and clearing
 * any error.
 */
package com.galderen.ai.ui.screens.settings

import androidx.compose.runtime.MutableState

class NewPhoneChanged(
    private val newPhone: MutableState<String>,
    private val errorMessage: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(value: String) {
        newPhone.value = value.filter { it.isDigit() }.take(11)
        errorMessage.value = null
    }
}
