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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.galderen.ai.ui.viewmodels.ForgotPasswordViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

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
    val context = LocalContext.current
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val navigateToReset by rememberUpdatedState(onNavigateToResetPassword)

    // 短信验证码倒计时（秒），发送成功后由页面开始
    var countdown by rememberSaveable { mutableIntStateOf(0) }
    LaunchedEffect(countdown) {
        if (countdown > 0) {
            delay(1000)
            countdown -= 1
        }
    }

    LaunchedEffect(viewModel) {
        viewModel.loadCaptchaImage()
    }
    // navigateToResetPassword 没有 replay，必须在 verifyAndProceed() 之前开始收集
    LaunchedEffect(viewModel) {
        viewModel.navigateToResetPassword.collect { data ->
            navigateToReset(data.phone, data.code)
        }
    }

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

            OutlinedTextField(
                value = uiState.phone,
                onValueChange = viewModel::onPhoneChange,
                label = { Text("手机号") },
                singleLine = true,
                enabled = !busy,
                isError = uiState.phoneError != null,
                supportingText = uiState.phoneError?.let { { Text(it) } },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                modifier = Modifier.fillMaxWidth()
            )

            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                OutlinedTextField(
                    value = uiState.captchaCode,
                    onValueChange = viewModel::onCaptchaCodeChange,
                    label = { Text("图形验证码") },
                    singleLine = true,
                    enabled = !busy,
                    isError = uiState.captchaError != null,
                    supportingText = uiState.captchaError?.let { { Text(it) } },
                    modifier = Modifier.weight(1f)
                )
                CaptchaImage(
                    captchaImage = uiState.captchaImage,
                    isLoading = uiState.isLoadingCaptcha,
                    onRefresh = viewModel::loadCaptchaImage
                )
            }

            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                OutlinedTextField(
                    value = uiState.verificationCode,
                    onValueChange = viewModel::onVerificationCodeChange,
                    label = { Text("验证码") },
                    singleLine = true,
                    enabled = !busy,
                    isError = uiState.verificationCodeError != null,
                    supportingText = uiState.verificationCodeError?.let { { Text(it) } },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.weight(1f)
                )
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            if (viewModel.sendVerificationCode()) {
                                countdown = 60
                                Toast.makeText(context, "验证码已发送", Toast.LENGTH_SHORT).show()
                            }
                        }
                    },
                    enabled = !busy && countdown == 0 && !uiState.isSendingCode
                ) {
                    if (uiState.isSendingCode) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                    } else {
                        Text(if (countdown > 0) "${countdown}s" else "获取验证码")
                    }
                }
            }

            uiState.errorMessage?.let { error ->
                Text(
                    text = error,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium
                )
            }

            Spacer(modifier = Modifier.height(4.dp))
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
