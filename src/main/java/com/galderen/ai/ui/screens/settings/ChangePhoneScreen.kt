/*
 * Runs a three-step phone number change flow: verify the login password, enter and check a new
 * number, then request and confirm a verification code sent to that number. All flow state lives
 * in MutableState holders remembered by this composable. The change and click handlers are
 * remembered objects that receive those holders rather than their values, so they read and write
 * current values whenever invoked, and the screen recomposes from the result. The bottom button is
 * routed to the handler for the current step, and a non-empty success message triggers a toast
 * followed by a return to the previous screen.
 */
package com.galderen.ai.ui.screens.settings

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
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.galderen.ai.ui.viewmodels.ChangePhoneViewModel
import kotlinx.coroutines.delay

/**
 * 更换手机号页面（三步）
 * 1. 验证登录密码；2. 输入新手机号并检查能否更换；3. 向新手机号发送验证码并确认更换
 * 步骤、加载、错误、成功提示和倒计时都是页面自己的状态，ChangePhoneViewModel 只提供挂起函数
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChangePhoneScreen(
    onBack: () -> Unit,
    viewModel: ChangePhoneViewModel = hiltViewModel()
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // rememberUpdatedState lets the long-lived success effect call the latest onBack, even if the
    // caller passes a new lambda after the effect has started.
    val back by rememberUpdatedState(onBack)

    // Steps are numbered 1, 2 and 3, starting at 1. Within this composable the value is changed
    // only through the handlers that receive this holder.
    val currentStep: MutableIntState = remember { mutableIntStateOf(1) }
    val password: MutableState<String> = remember { mutableStateOf("") }
    val newPhone: MutableState<String> = remember { mutableStateOf("") }
    val verificationCode: MutableState<String> = remember { mutableStateOf("") }
    val isLoading: MutableState<Boolean> = remember { mutableStateOf(false) }
    val errorMessage: MutableState<String?> = remember { mutableStateOf(null) }
    // An empty string means no success yet. Any non-empty value is both shown in the form and
    // fires the toast-and-back effect.
    val successMessage: MutableState<String> = remember { mutableStateOf("") }
    val countdown: MutableIntState = remember { mutableIntStateOf(0) }

    // 验证码倒计时，每秒减一
    LaunchedEffect(countdown.intValue) {
        // Because the effect is keyed on the countdown value, it restarts after each decrement, so
        // the value ticks once per second. Starting at 3, it goes 3, 2, 1, 0 over about three
        // seconds and then stops, because the check fails at 0.
        if (countdown.intValue > 0) {
            delay(1000)
            countdown.intValue -= 1
        }
    }
    // 更换成功：提示后返回上一页
    LaunchedEffect(successMessage.value) {
        // The effect runs once per distinct message value. The empty string skips it, so nothing
        // happens until a non-empty message is set.
        if (successMessage.value.isNotEmpty()) {
            Toast.makeText(context, successMessage.value, Toast.LENGTH_SHORT).show()
            back()
        }
    }

    // Handlers created without a key are kept for the life of the composable. Those keyed on
    // viewModel are rebuilt when a different view model instance is supplied, so they never hold
    // an outdated one.
    val onPasswordChange = remember { PasswordChanged(password, errorMessage) }
    val onPasswordSubmit = remember(viewModel) {
        PasswordSubmitClick(scope, password, errorMessage, viewModel, isLoading, currentStep)
    }
    val onNewPhoneChange = remember { NewPhoneChanged(newPhone, errorMessage) }
    val onNewPhoneSubmit = remember(viewModel) {
        NewPhoneSubmitClick(scope, newPhone, errorMessage, viewModel, isLoading, currentStep)
    }
    val onCodeChange = remember { VerificationCodeChanged(verificationCode, errorMessage) }
    val onSendCode = remember(viewModel) {
        SendCodeClick(scope, viewModel, isLoading, newPhone, countdown, errorMessage)
    }
    val onVerifyCode = remember(viewModel) {
        VerifyCodeAction(scope, verificationCode, errorMessage, viewModel, isLoading, newPhone, successMessage)
    }

    // The loading flag is read once per recomposition, so every control below uses the same value.
    val loading = isLoading.value

    Scaffold(
        topBar = {
            GalderenTopBar("更换手机号", onBackClick = onBack)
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
            // Any step other than 1 or 2 falls to the third title, matching the else branches of
            // the form and the button below.
            val stepTitle = when (currentStep.intValue) {
                1 -> "验证登录密码"
                2 -> "输入新手机号"
                else -> "验证新手机号"
            }
            Text(
                text = "第 ${currentStep.intValue}/3 步：$stepTitle",
                style = MaterialTheme.typography.titleMedium
            )

            when (currentStep.intValue) {
                1 -> {
                    // The field's own error is fixed to null, so problems in step 1 appear only
                    // through the shared errorMessage text below the form.
                    PasswordField(
                        value = password.value,
                        onValueChange = onPasswordChange,
                        label = "密码",
                        error = null,
                        enabled = !loading
                    )
                }
                2 -> {
                    OutlinedTextField(
                        value = newPhone.value,
                        onValueChange = onNewPhoneChange,
                        label = { Text("新手机号") },
                        singleLine = true,
                        enabled = !loading,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                else -> {
                    Text(
                        text = "验证码将发送至 ${newPhone.value}",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        OutlinedTextField(
                            value = verificationCode.value,
                            onValueChange = onCodeChange,
                            label = { Text("验证码") },
                            singleLine = true,
                            enabled = !loading,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            modifier = Modifier.weight(1f)
                        )
                        // The send button stays disabled while loading and while the countdown is
                        // above zero, so a new code can be requested only once the timer reaches
                        // 0. Its content comes from CountdownLabel, built from the current
                        // countdown value.
                        OutlinedButton(
                            onClick = onSendCode,
                            enabled = !loading && countdown.intValue <= 0,
                            content = CountdownLabel(countdown.intValue).content
                        )
                    }
                }
            }

            // errorMessage is shared by all three steps and is shown whenever it is non-null,
            // whatever the current step.
            errorMessage.value?.let { error ->
                Text(
                    text = error,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            if (successMessage.value.isNotEmpty()) {
                Text(
                    text = successMessage.value,
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodyMedium
                )
            }

            Spacer(modifier = Modifier.height(4.dp))
            // The same button runs a different action per step: onPasswordSubmit on step 1,
            // onNewPhoneSubmit on step 2, and onVerifyCode on any other step.
            Button(
                onClick = when (currentStep.intValue) {
                    1 -> onPasswordSubmit
                    2 -> onNewPhoneSubmit
                    else -> onVerifyCode
                },
                enabled = !loading,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
            ) {
                // While loading, the label is replaced by a spinner alone. Otherwise the text
                // reads "confirm change" on step 3 and "next" on the other steps.
                if (loading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        strokeWidth = 2.dp,
                        color = MaterialTheme.colorScheme.onPrimary
                    )
                } else {
                    Text(if (currentStep.intValue == 3) "确认更换" else "下一步")
                }
            }
        }
    }
}
