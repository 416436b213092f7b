/*
 * Renders the sign-in form from LoginViewModel's uiState and sends every edit and tap back to the
 * view model's handlers. The account field, the password field, the remember-me checkbox and all
 * three buttons are disabled while uiState.isLoading is true, so a request in flight cannot be
 * resubmitted from this form. The move to the main screen happens only inside the loginSuccess
 * collector and never straight from the button. The register and forgot-password links call the
 * caller's callbacks directly.
 */
package com.galderen.ai.ui.screens.auth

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
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.galderen.ai.ui.viewmodels.LoginViewModel

/**
 * 登录页面
 * 账号（手机号/邮箱）+ 密码，记住密码；登录成功后进入主页
 */
@Composable
fun LoginScreen(
    onNavigateMain: () -> Unit,
    onNavigateRegister: () -> Unit,
    onNavigateForgotPassword: () -> Unit,
    viewModel: LoginViewModel = hiltViewModel()
) {
    // Collection pauses while the lifecycle is below STARTED. Reading through the delegate makes
    // every use of uiState below recompose on each new state.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // The collector below is launched once per view model, so without this wrapper it would keep
    // calling the first onNavigateMain it captured; with it, the collector always calls the latest
    // one.
    val navigateMain by rememberUpdatedState(onNavigateMain)

    // loginSuccess 没有 replay，必须在 login() 之前开始收集
    LaunchedEffect(viewModel) {
        // Each emission navigates once. Because the effect is keyed only on viewModel,
        // recomposition does not restart the collection.
        viewModel.loginSuccess.collect { navigateMain() }
    }

    // Scaffold padding is applied outside the scroll and the 24/32dp padding inside it, so those
    // margins scroll with the form.
    Scaffold { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Spacer(modifier = Modifier.height(24.dp))
            Text(
                text = "Galderen AI",
                style = MaterialTheme.typography.headlineLarge,
                color = MaterialTheme.colorScheme.primary
            )
            Text(
                text = "登录",
                style = MaterialTheme.typography.titleLarge
            )
            // Together with the column's 12dp spacing, this leaves 12 + 8 + 12 = 28dp between the
            // subtitle and the account field.
            Spacer(modifier = Modifier.height(8.dp))

            // The field shows only what uiState.userName holds, so whatever onUserNameChange
            // stores is what appears.
            OutlinedTextField(
                value = uiState.userName,
                onValueChange = viewModel::onUserNameChange,
                label = { Text("手机号/邮箱") },
                singleLine = true,
                enabled = !uiState.isLoading,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
                modifier = Modifier.fillMaxWidth()
            )

            PasswordField(
                value = uiState.password,
                onValueChange = viewModel::onPasswordChange,
                label = "密码",
                enabled = !uiState.isLoading,
                imeAction = ImeAction.Done
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Checkbox(
                    checked = uiState.rememberMe,
                    onCheckedChange = viewModel::onRememberMeChange,
                    enabled = !uiState.isLoading
                )
                Text("记住密码")
                // Takes all spare width, which pushes the forgot-password button to the right
                // edge.
                Spacer(modifier = Modifier.weight(1f))
                TextButton(onClick = onNavigateForgotPassword, enabled = !uiState.isLoading) {
                    Text("忘记密码")
                }
            }

            // A null message emits nothing, so no gap is reserved when there is no error.
            uiState.errorMessage?.let { error ->
                Text(
                    text = error,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.fillMaxWidth()
                )
            }

            Button(
                onClick = viewModel::login,
                enabled = !uiState.isLoading,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
            ) {
                // Button content lays out in a row, so the 8dp spacer here is a horizontal gap
                // between the spinner and the text.
                if (uiState.isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        strokeWidth = 2.dp,
                        color = MaterialTheme.colorScheme.onPrimary
                    )
                    Spacer(modifier = Modifier.size(8.dp))
                    Text("登录中…")
                } else {
                    Text("登录")
                }
            }

            // The row is not full width; the column's CenterHorizontally alignment centers it.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "还没有账号？",
                    style = MaterialTheme.typography.bodyMedium
                )
                TextButton(onClick = onNavigateRegister, enabled = !uiState.isLoading) {
                    Text("注册")
                }
            }
        }
    }
}
