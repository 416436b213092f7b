/*
 * Provides the shared Material3 inputs of the auth screens. Each field is controlled: it shows the
 * given value and reports edits through onValueChange. A non-null error both marks the field red
 * and shows as supporting text, and enabled switches the whole field off. SmsCodeRow is the only
 * one with its own state, a saveable countdown started after a successful send, which blocks
 * resending until it reaches zero.
 */
package com.galderen.ai.ui.screens.auth

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 登录、注册、忘记密码、重置密码页面共用的输入框
 */

/** 手机号输入框，错误显示在输入框下 */
@Composable
internal fun PhoneField(
    value: String,
    onValueChange: (String) -> Unit,
    error: String?,
    enabled: Boolean
) {
    // isError and supportingText both come from error, so null clears both. An empty string still
    // marks the field red but shows empty text. The Phone keyboard type only picks the keyboard
    // and does not filter input.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text("手机号") },
        singleLine = true,
        enabled = enabled,
        isError = error != null,
        supportingText = error?.let { { Text(it) } },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        modifier = Modifier.fillMaxWidth()
    )
}

/** 图形验证码输入框 + 验证码图片（点击刷新） */
@Composable
internal fun CaptchaRow(
    value: String,
    onValueChange: (String) -> Unit,
    error: String?,
    enabled: Boolean,
    captchaImage: String?,
    isLoadingCaptcha: Boolean,
    onRefresh: () -> Unit
) {
    // The text field takes weight(1f), the width left after the fixed-size captcha image.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            label = { Text("图形验证码") },
            singleLine = true,
            enabled = enabled,
            isError = error != null,
            supportingText = error?.let { { Text(it) } },
            modifier = Modifier.weight(1f)
        )
        // The image handles its own refresh taps and ignores them while isLoadingCaptcha is true.
        CaptchaImage(
            captchaImage = captchaImage,
            isLoading = isLoadingCaptcha,
            onRefresh = onRefresh
        )
    }
}

/**
 * 短信验证码输入框 + 获取验证码按钮
 * onSendCode 返回 true（发送成功）后开始 60 秒倒计时并提示
 */
@Composable
internal fun SmsCodeRow(
    value: String,
    onValueChange: (String) -> Unit,
    error: String?,
    enabled: Boolean,
    isSendingCode: Boolean,
    onSendCode: suspend () -> Boolean
) {
    // The context is needed only for the "sent" toast.
    val context = LocalContext.current
    // The scope is tied to this composition, so a send still in flight is cancelled if the row
    // leaves the screen.
    val scope = rememberCoroutineScope()

    // 短信验证码倒计时（秒），发送成功后开始
    var countdown by rememberSaveable { mutableIntStateOf(0) }
    // The effect is keyed on countdown: each run waits one second and decrements, which changes
    // the key and starts the next run, so 60 counts down to 0 in about 60 seconds and then stops.
    // rememberSaveable keeps the value across configuration changes, and the countdown resumes
    // from it.
    LaunchedEffect(countdown) {
        if (countdown > 0) {
            delay(1000)
            countdown -= 1
        }
    }

    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            label = { Text("验证码") },
            singleLine = true,
            enabled = enabled,
            isError = error != null,
            supportingText = error?.let { { Text(it) } },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.weight(1f)
        )
        OutlinedButton(
            onClick = {
                scope.launch {
                    // Only a true result starts the countdown and shows the toast. On false the
                    // button stays enabled for another try.
                    if (onSendCode()) {
                        // Setting 60 changes the key from 0 and starts the ticking effect.
                        countdown = 60
                        Toast.makeText(context, "验证码已发送", Toast.LENGTH_SHORT).show()
                    }
                }
            },
            enabled = enabled && countdown == 0 && !isSendingCode
        ) {
            // While sending, a spinner replaces the label. The button is already disabled by
            // isSendingCode.
            if (isSendingCode) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
            } else {
                // The label shows the seconds left, such as "42s", and "获取验证码" once the countdown
                // is back at 0.
                Text(if (countdown > 0) "${countdown}s" else "获取验证码")
            }
        }
    }
}

/** 密码输入框（隐藏输入），错误显示在输入框下 */
@Composable
internal fun PasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    enabled: Boolean,
    error: String? = null,
    placeholder: String? = null,
    imeAction: ImeAction = ImeAction.Default
) {
    // PasswordVisualTransformation only masks what is drawn; value and onValueChange still carry
    // the plain text. The placeholder appears only when one is given.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        placeholder = placeholder?.let { { Text(it) } },
        singleLine = true,
        enabled = enabled,
        isError = error != null,
        supportingText = error?.let { { Text(it) } },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = imeAction),
        modifier = Modifier.fillMaxWidth()
    )
}
