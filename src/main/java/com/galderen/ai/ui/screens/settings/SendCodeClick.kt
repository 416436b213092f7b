/*
 * Requests a verification code for the current new phone value through the view model. Success
 * sets the countdown to 60 and clears the error. Failure shows the result's message.
 */
package com.galderen.ai.ui.screens.settings

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.galderen.ai.ui.viewmodels.ChangePhoneViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SendCodeClick(
    private val scope: CoroutineScope,
    private val viewModel: ChangePhoneViewModel,
    private val isLoading: MutableState<Boolean>,
    private val newPhone: MutableState<String>,
    private val countdown: MutableIntState,
    private val errorMessage: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // No local check of the number happens here, so whatever the new phone state holds is
        // sent.
        scope.launch {
            isLoading.value = true
            val result = viewModel.sendVerificationCode(newPhone.value)
            isLoading.value = false

            if (result.success) {
                countdown.value = 60
                errorMessage.value = null
            } else {
                errorMessage.value = result.message
            }
        }
    }
}
