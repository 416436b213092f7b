/*
 * Keeps only the digits of each code edit, at most six, so "12-34 567" becomes "123456", and
 * clears any error.
 */
package com.galderen.ai.ui.screens.settings

import androidx.compose.runtime.MutableState

class VerificationCodeChanged(
    private val verificationCode: MutableState<String>,
    private val errorMessage: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(value: String) {
        verificationCode.value = value.filter { it.isDigit() }.take(6)
        errorMessage.value = null
    }
}
