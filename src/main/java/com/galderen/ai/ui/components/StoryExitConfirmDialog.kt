/*
 * Shows a two-button confirmation before leaving story mode. creationStep only switches the title
 * and body text between abandoning character creation and resuming later from a save. Both
 * callbacks are passed through unchanged.
 */
package com.galderen.ai.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * 确认退出故事模式
 *
 * @param creationStep 是否仍在开局/角色创建阶段（此时退出会放弃本次创建）
 */
@Composable
fun StoryExitConfirmDialog(
    onConfirmExit: () -> Unit,
    onDismiss: () -> Unit,
    creationStep: Boolean
) {
    // Tapping outside or pressing back calls onDismiss, the same as 继续冒险, so only the confirm
    // button reaches onConfirmExit.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (creationStep) "放弃创建？" else "退出故事模式？") },
        text = {
            Text(
                if (creationStep) "故事还没有开始，退出后本次的角色创建进度将不会保留。"
                else "退出后可以随时从存档继续这段冒险。"
            )
        },
        confirmButton = {
            TextButton(onClick = onConfirmExit) {
                // The exit label uses the theme's error colour, setting it apart from the neutral
                // 继续冒险 button.
                Text("退出", color = MaterialTheme.colorScheme.error)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("继续冒险")
            }
        }
    )
}
