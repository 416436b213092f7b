/*
 * Second step of a password reset: shows the phone number being reset and collects the new
 * password twice, feeding ResetPasswordViewModel through its change handlers and resetPassword.
 * The phone and code arrive as arguments and are handed to the view model through init, and the
 * heading then reads the phone back from uiState. Each resetSuccess emission shows a fixed toast
 * and calls onResetSuccess. While uiState.isLoading is true, both fields and the submit button are
 * disabled.
 */
package com.galderen.ai.ui.screens.auth

import com.galderen.ai.ui.components.GalderenTopBar
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.galderen.ai.ui.viewmodels.ResetPasswordViewModel

/**
 * 重置密码页面（第二步）
 * phone、code 来自忘记密码页面；设置新密码后回到登录页
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ResetPasswordScreen(
    phone: String,
    code: String,
    onNavigateBack: () -> Unit,
    onResetSuccess: () -> Unit,
    viewModel: ResetPasswordViewModel = hiltViewModel()
) {
    val context = LocalContext.current
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val resetSuccess by rememberUpdatedState(onResetSuccess)

    // Keyed on phone and code, so init runs on entry, again if either argument changes, and again
    // after activity recreation. It must cope with being called more than once with the same pair.
    LaunchedEffect(phone, code) {
        viewModel.init(phone, code)
    }
    // resetSuccess 没有 replay，必须在 resetPassword() 之前开始收集
    LaunchedEffect(viewModel) {
        // The emitted value is ignored. The toast text is fixed and is raised before
        // onResetSuccess runs.
        viewModel.resetSuccess.collect {
            Toast.makeText(context, "密码重置成功，请重新登录", Toast.LENGTH_SHORT).show()
            resetSuccess()
        }
    }

    val busy = uiState.isLoading

    Scaffold(
        topBar = {
            GalderenTopBar("重置密码", onBackClick = onNavigateBack)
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
            // Built from uiState.phone, so it shows what init stored rather than the raw argument.
            Text(
                text = "为手机号 ${uiState.phone} 设置新密码",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            // Only the placeholder states the 8-20 character rule. This screen checks nothing and
            // shows whatever passwordError holds.
            PasswordField(
                value = uiState.newPassword,
                onValueChange = viewModel::onNewPasswordChange,
                label = "新密码",
                enabled = !busy,
                error = uiState.passwordError,
                placeholder = "8-20位，包含字母和数字"
            )

            // A mismatch with the new password can only surface through confirmPasswordError.
            PasswordField(
                value = uiState.confirmPassword,
                onValueChange = viewModel::onConfirmPasswordChange,
                label = "确认新密码",
                enabled = !busy,
                error = uiState.confirmPasswordError
            )

            // Form-wide error below the fields; null renders nothing.
            uiState.errorMessage?.let { error ->
                Text(
                    text = error,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium
                )
            }

            // Adds to the 12dp column spacing, giving 12 + 4 + 12 = 28dp above the button.
            Spacer(modifier = Modifier.height(4.dp))
            Button(
                onClick = viewModel::resetPassword,
                enabled = !busy,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
            ) {
                // The spinner and the 8dp spacer sit in the button's row, so the gap is
                // horizontal.
                if (busy) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        strokeWidth = 2.dp,
                        color = MaterialTheme.colorScheme.onPrimary
                    )
                    Spacer(modifier = Modifier.size(8.dp))
                    Text("提交中…")
                } else {
                    Text("确认重置")
                }
            }
        }
    }
}
