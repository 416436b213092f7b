/*
 * Two Compose overloads show a modal alert telling the user their V-coin balance cannot cover a
 * request. The full overload shows the balance, the cost and an optional model name; the short one
 * shows only a fixed message. Neither holds state: the caller decides when to compose them, gets
 * both button callbacks passed straight through, and must stop composing the dialog itself to
 * close it.
 */
package com.galderen.ai.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * V币余额不足提示对话框（完整版本）
 * @param currentBalance 当前余额
 * @param requiredAmount 所需金额
 * @param selectedModel 选中的模型名称
 * @param onRecharge 充值回调
 * @param onDismiss 关闭对话框回调
 */
@Composable
fun InsufficientBalanceDialog(
    currentBalance: Float,
    requiredAmount: Float,
    selectedModel: String,
    onRecharge: () -> Unit,
    onDismiss: () -> Unit
) {
    // onDismissRequest is an empty lambda, so tapping outside or pressing back leaves the dialog
    // showing; only the two buttons reach the caller.
    AlertDialog(
        onDismissRequest = { /* 不允许点击外部关闭 */ },
        title = { Text("V币余额不足") },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // "%.2f" rounds to two decimals in the default locale, e.g. 3.456f shows as 3.46,
                // or as 3,46 where the decimal mark is a comma.
                Text(
                    text = "当前余额: ${String.format("%.2f", currentBalance)} V币",
                    style = MaterialTheme.typography.bodyLarge
                )
                // The required amount uses the error color so it stands apart from the balance
                // above it.
                Text(
                    text = "本次需要: ${String.format("%.2f", requiredAmount)} V币",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyLarge
                )
                // An empty model name drops this row instead of showing an empty label.
                if (selectedModel.isNotEmpty()) {
                    Text(
                        text = "所选模型: $selectedModel",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                Spacer(modifier = Modifier.height(16.dp))
                // The tips card uses primaryContainer so it reads as a separate block from the
                // figures.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.primaryContainer
                    )
                ) {
                    // Newlines and bullet characters inside one string make a three-line list
                    // within a single Text.
                    Text(
                        text = "温馨提示：\n• 点击下方按钮前往充值\n• 充值完成后返回应用继续使用\n• 充值可能需要几分钟到账",
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(12.dp)
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = onRecharge,
                modifier = Modifier.fillMaxWidth()
            ) {
                // Both buttons fill the dialog width, so they may not sit side by side in the
                // button row.
                Text("前往充值")
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("取消")
            }
        }
    )
}

/**
 * 简化版余额不足对话框
 * @param onRecharge 充值回调
 * @param onDismiss 关闭对话框回调
 */
@Composable
fun InsufficientBalanceDialog(
    onRecharge: () -> Unit,
    onDismiss: () -> Unit
) {
    // Takes no figures, so the text is fixed, and it blocks outside dismissal in the same way as
    // the full version.
    AlertDialog(
        onDismissRequest = { /* 不允许点击外部关闭 */ },
        title = { Text("V币余额不足") },
        text = {
            Text("您的账户余额不足以支持本次AI对话，请前往充值后继续使用。")
        },
        confirmButton = {
            Button(onClick = onRecharge) {
                Text("去充值")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("取消")
            }
        }
    )
}
