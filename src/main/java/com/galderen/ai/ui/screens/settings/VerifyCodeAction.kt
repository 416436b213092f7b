/*
 * Checks the entered code, then asks the view model to change the phone number in a coroutine and
 * writes the outcome into shared Compose state.
 */
package com.galderen.ai.ui.screens.settings

import androidx.compose.runtime.MutableState
import com.galderen.ai.ui.viewmodels.ChangePhoneViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 设置页面 - 手机号验证码验证操作
internal class VerifyCodeAction(
    private val scope: CoroutineScope,
    private val verificationCode: MutableState<String>,
    private val errorMessage: MutableState<String?>,
    private val viewModel: ChangePhoneViewModel,
    private val isLoading: MutableState<Boolean>,
    private val newPhone: MutableState<String>,
    private val successMessage: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Blank input, such as only spaces, stops here before the length check.
        if (verificationCode.value.isBlank()) {
            errorMessage.value = "请输入验证码"
            return
        }
        // Length is checked on the raw value, so " 12345" passes with six characters.
        if (verificationCode.value.length != 6) {
            errorMessage.value = "请输入6位验证码"
            return
        }
        scope.launch {
            isLoading.value = true
            // Loading covers only this suspending call; on success the success message is set,
            // otherwise the returned message becomes the error.
            val result = viewModel.changePhone(newPhone.value, verificationCode.value)
            isLoading.value = false
            if (result.success) {
                successMessage.value = "手机号更换成功"
            } else {
                errorMessage.value = result.message
            }
        }
    }
}
