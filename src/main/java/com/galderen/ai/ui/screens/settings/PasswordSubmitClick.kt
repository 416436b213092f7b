/*
 * Checks that a password was entered, then has the view model verify it in a coroutine. Success
 * advances the flow to step 2 and clears the error. Failure shows the result's message.
 */
package com.galderen.ai.ui.screens.settings

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.galderen.ai.ui.viewmodels.ChangePhoneViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PasswordSubmitClick(
    private val scope: CoroutineScope,
    private val password: MutableState<String>,
    private val errorMessage: MutableState<String?>,
    private val viewModel: ChangePhoneViewModel,
    private val isLoading: MutableState<Boolean>,
    private val currentStep: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // Whitespace-only input also counts as blank, so no verification request is made for it.
        if (password.value.isBlank()) {
            errorMessage.value = "请输入密码"
            return
        }

        scope.launch {
            isLoading.value = true
            val result = viewModel.verifyPassword(password.value)
            isLoading.value = false

            if (result.success) {
                currentStep.value = 2
                errorMessage.value = null
            } else {
                errorMessage.value = result.message
            }
        }
    }
}
