/*
 * Builds row content text from a countdown captured at construction.
 */
package com.galderen.ai.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// 设置页面 - 验证码发送按钮文字，显示倒计时或"获取验证码"
internal class CountdownLabel(private val countdown: Int) {
    /**
     * Example: 5 gives "5s"; zero or below gives the request label.
     */
    val content: @Composable RowScope.() -> Unit = {
        val text = if (countdown > 0) "${countdown}s" else "获取验证码"
        Text(text)
    }
}
