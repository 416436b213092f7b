/*
 * Runs the first step of password recovery. The screen shows phone, captcha and SMS code fields
 * from the view model's state and sends every edit back to it. It loads a captcha once per view
 * model and listens on navigateToResetPassword, turning each emitted phone and code into
 * navigation to the reset screen. verifyAndProceed is the only way to move on. While isLoading is
 * true, every input and the next button are disabled.
 */
package com.galderen.ai.ui.screens.auth

import com.galderen.ai.ui.components.GalderenTopBar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.galderen.ai.ui.viewmodels.ForgotPasswordViewModel

/**
 * 忘记密码页面（第一步）
 * 手机号 + 图形验证码 → 短信验证码 → 下一步进入重置密码
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ForgotPasswordScreen(
    onNavigateBack: () -> Unit,
    onNavigateToResetPassword: (phone: String, code: String) -> Unit,
    viewModel: ForgotPasswordViewModel = hiltViewModel()
) {
    // Collection pauses when the lifecycle drops below STARTED and resumes with the latest state.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // The long-lived collector below calls the newest navigation lambda without having to restart.
    val navigateToReset by rememberUpdatedState(onNavigateToResetPassword)

    // Keyed on the view model, so the captcha loads on first composition, not on recomposition. A
    // new view model instance loads again.
    LaunchedEffect(viewModel) {
        viewModel.loadCaptchaImage()
    }
    // navigateToResetPassword 没有 replay，必须在 verifyAndProceed() 之前开始收集
    LaunchedEffect(viewModel) {
        // The collector lives as long as the screen stays in composition, and each emission
        // triggers exactly one navigation.
        viewModel.navigateToResetPassword.collect { data ->
            navigateToReset(data.phone, data.code)
        }
    }

    // Only isLoading disables the form. Sending a code and loading a captcha are tracked
    // separately inside their rows.
    val busy = uiState.isLoading

    Scaffold(
        topBar = {
            GalderenTopBar("忘记密码", onBackClick = onNavigateBack)
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(
                text = "请输入注册手机号，验证后设置新密码",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            PhoneField(
                value = uiState.phone,
                onValueChange = viewModel::onPhoneChange,
                error = uiState.phoneError,
                enabled = !busy
            )

            // Tapping the captcha image calls loadCaptchaImage again for a fresh image.
            CaptchaRow(
                value = uiState.captchaCode,
                onValueChange = viewModel::onCaptchaCodeChange,
                error = uiState.captchaError,
                enabled = !busy,
                captchaImage = uiState.captchaImage,
                isLoadingCaptcha = uiState.isLoadingCaptcha,
                onRefresh = viewModel::loadCaptchaImage
            )

            // sendVerificationCode must be a suspend function returning Boolean. Only true starts
            // the row's 60-second countdown.
            SmsCodeRow(
                value = uiState.verificationCode,
                onValueChange = viewModel::onVerificationCodeChange,
                error = uiState.verificationCodeError,
                enabled = !busy,
                isSendingCode = uiState.isSendingCode,
                onSendCode = viewModel::sendVerificationCode
            )

            // Errors not tied to a single field appear here, and only when non-null.
            uiState.errorMessage?.let { error ->
                Text(
                    text = error,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium
                )
            }

            Spacer(modifier = Modifier.height(4.dp))
            // The button depends only on busy. The screen does no field checks before calling
            // verifyAndProceed.
            Button(
                onClick = viewModel::verifyAndProceed,
                enabled = !busy,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
            ) {
                Text("下一步")
            }
        }
    }
}
