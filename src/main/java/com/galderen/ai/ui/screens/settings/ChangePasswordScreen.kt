/*
 * Renders a three-field password change form that keeps the typed values locally and hands them
 * upward through onSubmit, while a ChangePasswordUiState from the caller drives loading and error
 * display. Loading disables every field and the submit button, and swaps the button label for a
 * spinner with progress text. An Error either attaches its message under the matching field,
 * chosen by its ErrorField, or is shown above the button when it has no field. PasswordField is
 * the masked input used for all three fields here and reused by the phone change screen.
 */
package com.galderen.ai.ui.screens.settings

import com.galderen.ai.ui.components.GalderenTopBar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.galderen.ai.ui.viewmodels.ChangePasswordUiState
import com.galderen.ai.ui.viewmodels.ErrorField

/**
 * 修改密码页面
 * 原密码、新密码、确认新密码；错误按 ErrorField 显示在对应输入框下，没有字段的错误显示在按钮上方
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChangePasswordScreen(
    uiState: ChangePasswordUiState,
    onBack: () -> Unit,
    onSubmit: (oldPassword: String, newPassword: String, confirmPassword: String) -> Unit
) {
    // rememberSaveable keeps the typed values across configuration changes such as rotation. These
    // values live only in this composable and are never cleared or replaced when uiState changes.
    var oldPassword by rememberSaveable { mutableStateOf("") }
    var newPassword by rememberSaveable { mutableStateOf("") }
    var confirmPassword by rememberSaveable { mutableStateOf("") }

    val isLoading = uiState is ChangePasswordUiState.Loading
    val error = uiState as? ChangePasswordUiState.Error
    // Returns the message only when the state is Error and its field equals the one asked for. For
    // example, an Error with field NEW_PASSWORD gives its message to the new password box and null
    // to the other two, and any non-error state gives null to all three.
    fun fieldError(field: ErrorField): String? = error?.takeIf { it.field == field }?.message

    Scaffold(
        topBar = {
            GalderenTopBar("修改密码", onBackClick = onBack)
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
            PasswordField(
                value = oldPassword,
                onValueChange = { oldPassword = it },
                label = "原密码",
                error = fieldError(ErrorField.OLD_PASSWORD),
                enabled = !isLoading
            )
            PasswordField(
                value = newPassword,
                onValueChange = { newPassword = it },
                label = "新密码",
                error = fieldError(ErrorField.NEW_PASSWORD),
                enabled = !isLoading
            )
            PasswordField(
                value = confirmPassword,
                onValueChange = { confirmPassword = it },
                label = "确认新密码",
                error = fieldError(ErrorField.CONFIRM_PASSWORD),
                enabled = !isLoading
            )

            // An error with a null field has no box to attach to, so it is shown here instead. A
            // field-specific error never reaches this branch, so no message is shown twice.
            if (error != null && error.field == null) {
                Text(
                    text = error.message,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium
                )
            }

            Spacer(modifier = Modifier.height(4.dp))
            // The three strings go to onSubmit exactly as typed. This screen itself does not check
            // for empty input or compare the new and confirmation passwords.
            Button(
                onClick = { onSubmit(oldPassword, newPassword, confirmPassword) },
                enabled = !isLoading,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
            ) {
                if (isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        strokeWidth = 2.dp,
                        color = MaterialTheme.colorScheme.onPrimary
                    )
                    Spacer(modifier = Modifier.size(8.dp))
                    Text("提交中…")
                } else {
                    Text("确认修改")
                }
            }
        }
    }
}

/** 密码输入框（隐藏输入），错误显示在输入框下；修改密码、更换手机号共用 */
@Composable
internal fun PasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    error: String?,
    enabled: Boolean
) {
    // supportingText is built only when error is non-null, so a field without an error gets no
    // supporting slot. isError uses the same test, so the error styling and the message always
    // appear together.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        enabled = enabled,
        isError = error != null,
        supportingText = error?.let { { Text(it) } },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        modifier = Modifier.fillMaxWidth()
    )
}
