/*
 * Renders the phone registration form: phone, captcha answer beside its image, SMS code, password
 * and confirmation, each bound to a RegisterViewModel uiState property and a change handler. Each
 * field's error comes from its own uiState property, while errorMessage carries one form-wide
 * message. A captcha image is requested when the screen enters composition, and the captcha row's
 * refresh action calls the same loader. Each registerSuccess emission shows its text as a toast
 * and then calls onRegisterSuccess. The top bar's onBackClick and the login link both call
 * onNavigateBack.
 */
package com.galderen.ai.ui.screens.auth

import com.galderen.ai.ui.components.GalderenTopBar
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.galderen.ai.ui.viewmodels.RegisterViewModel

/**
 * 注册页面
 * 手机号 + 图形验证码 → 短信验证码 → 设置密码；注册成功即已登录
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RegisterScreen(
    onNavigateBack: () -> Unit,
    onRegisterSuccess: () -> Unit,
    viewModel: RegisterViewModel = hiltViewModel()
) {
    val context = LocalContext.current
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val registerSuccess by rememberUpdatedState(onRegisterSuccess)

    // Keyed on the view model, so it runs when the screen enters composition, including after
    // activity recreation, but not on recomposition.
    LaunchedEffect(viewModel) {
        viewModel.loadCaptchaImage()
    }
    // registerSuccess 没有 replay，必须在 register() 之前开始收集
    LaunchedEffect(viewModel) {
        // The emitted value is the toast text, and the toast is raised before onRegisterSuccess
        // runs.
        viewModel.registerSuccess.collect { message ->
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            registerSuccess()
        }
    }

    // Only isLoading disables the form. isLoadingCaptcha and isSendingCode go solely to their own
    // rows, so loading a captcha or sending a code leaves the other inputs usable.
    val busy = uiState.isLoading

    Scaffold(
        topBar = {
            GalderenTopBar("注册", onBackClick = onNavigateBack)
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
            PhoneField(
                value = uiState.phone,
                onValueChange = viewModel::onPhoneChange,
                error = uiState.phoneError,
                enabled = !busy
            )

            // The captcha row gets its own loading flag and the same loader the entry effect
            // calls, so a refresh replaces the image in the same way.
            CaptchaRow(
                value = uiState.captchaCode,
                onValueChange = viewModel::onCaptchaCodeChange,
                error = uiState.captchaError,
                enabled = !busy,
                captchaImage = uiState.captchaImage,
                isLoadingCaptcha = uiState.isLoadingCaptcha,
                onRefresh = viewModel::loadCaptchaImage
            )

            SmsCodeRow(
                value = uiState.verificationCode,
                onValueChange = viewModel::onVerificationCodeChange,
                error = uiState.verificationCodeError,
                enabled = !busy,
                isSendingCode = uiState.isSendingCode,
                onSendCode = viewModel::sendVerificationCode
            )

            // The placeholder only states the rule. This screen checks nothing and shows whatever
            // passwordError holds.
            PasswordField(
                value = uiState.password,
                onValueChange = viewModel::onPasswordChange,
                label = "密码",
                enabled = !busy,
                error = uiState.passwordError,
                placeholder = "8-20位，包含字母和数字"
            )

            // There is no placeholder here, and a mismatch with the first field can only show
            // through confirmPasswordError.
            PasswordField(
                value = uiState.confirmPassword,
                onValueChange = viewModel::onConfirmPasswordChange,
                label = "确认密码",
                enabled = !busy,
                error = uiState.confirmPasswordError
            )

            // A form-wide message, separate from the per-field errors above; null renders nothing.
            uiState.errorMessage?.let { error ->
                Text(
                    text = error,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium
                )
            }

            // With the column's 12dp spacing on both sides, this puts 12 + 4 + 12 = 28dp above the
            // button.
            Spacer(modifier = Modifier.height(4.dp))
            Button(
                onClick = viewModel::register,
                enabled = !busy,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
            ) {
                if (busy) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        strokeWidth = 2.dp,
                        color = MaterialTheme.colorScheme.onPrimary
                    )
                    Spacer(modifier = Modifier.size(8.dp))
                    Text("注册中…")
                } else {
                    Text("注册")
                }
            }

            // This column sets no horizontal alignment, unlike the login form, so the row spans
            // the full width and uses Center arrangement to center its content.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("已有账号？", style = MaterialTheme.typography.bodyMedium)
                // Same callback as the top bar's back action, and disabled while busy.
                TextButton(onClick = onNavigateBack, enabled = !busy) {
                    Text("去登录")
                }
            }
        }
    }
}
