/*
 * Change handler for the nickname text field that keeps the stored input at 10 characters or
 * fewer.
 */
package com.galderen.ai.ui.screens.doll

class NicknameInputChangeAction(
    private val nicknameInput: androidx.compose.runtime.MutableState<String>
) : (String) -> Unit {
    override fun invoke(newValue: String) {
        // Input longer than 10 characters is ignored
        if (newValue.length <= 10) {
            // For example, an 11-character paste is dropped whole rather than truncated, so the
            // previous value stays.
            nicknameInput.value = newValue
        }
    }
}
