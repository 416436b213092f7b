/*
 * Validates the new phone number locally, then asks the view model in a coroutine whether the
 * change is allowed. Success moves the flow to step 3 and clears the error. Failure shows the
 * result's message.
 */
package com.galderen.ai.ui.screens.settings

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.galderen.ai.ui.viewmodels.ChangePhoneViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class NewPhoneSubmitClick(
    private val scope: CoroutineScope,
    private val newPhone: MutableState<String>,
    private val errorMessage: MutableState<String?>,
    private val viewModel: ChangePhoneViewModel,
    private val isLoading: MutableState<Boolean>,
    private val currentStep: MutableIntState
) : () -> Unit {
    override fun invoke() {
        if (newPhone.value.isBlank()) {
            errorMessage.value = "请输入新手机号"
            return
        }

        // Only an exact length of 11 passes, so a 10-digit entry stops here with an error.
        if (newPhone.value.length != 11) {
            errorMessage.value = "请输入正确的11位手机号"
            return
        }

        scope.launch {
            // Loading is raised before the suspend call and lowered before the result is read.
            isLoading.value = true
            val result = viewModel.checkCanChangePhone()
            isLoading.value = false

            if (result.success) {
                currentStep.value = 3
                errorMessage.value = null
            } else {
                errorMessage.value = result.message
            }
        }
    }
}
