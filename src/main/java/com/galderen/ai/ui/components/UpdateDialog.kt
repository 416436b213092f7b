/*
 * Presents an update prompt built from a VersionCheckResponse, with forceUpdate deciding how it
 * can be closed. When force is set, back press, outside taps and onDismissRequest do nothing and
 * only 立即更新 is shown, so onDownload is the only callback the user can reach. Otherwise 忽略此版本 and
 * 稍后提醒 are added and normal dismissal calls onDismiss.
 */
package com.galderen.ai.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

import com.galderen.ai.data.model.VersionCheckResponse

/**
 * 版本更新对话框：显示版本变化、更新内容与安装包大小
 * 强制更新时隐藏"稍后提醒"和"忽略此版本"，且不能点外部或返回关闭
 */
@Composable
fun UpdateDialog(
    versionInfo: VersionCheckResponse,
    currentVersionName: String,
    onDownload: () -> Unit,
    onRemindLater: () -> Unit,
    onIgnore: () -> Unit,
    onDismiss: () -> Unit
) {
    // The check inside onDismissRequest and the two DialogProperties flags all depend on force, so
    // during a forced update no dismiss path reaches onDismiss.
    val force = versionInfo.forceUpdate
    AlertDialog(
        onDismissRequest = { if (!force) onDismiss() },
        properties = DialogProperties(
            dismissOnBackPress = !force,
            dismissOnClickOutside = !force
        ),
        title = { Text(if (force) "发现新版本（需更新）" else "发现新版本") },
        text = {
            Column {
                // Shows the current name, an arrow and latestVersion exactly as given. The two are
                // not compared.
                Text(
                    text = "$currentVersionName → ${versionInfo.latestVersion}",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold
                )
                // The size and release date lines are each skipped when blank and otherwise shown
                // verbatim.
                if (versionInfo.fileSize.isNotBlank()) {
                    Text(
                        text = "安装包大小：${versionInfo.fileSize}",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                if (versionInfo.releaseDate.isNotBlank()) {
                    Text(
                        text = "发布日期：${versionInfo.releaseDate}",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                if (versionInfo.updateContent.isNotBlank()) {
                    Spacer(modifier = Modifier.height(8.dp))
                    Text("更新内容", style = MaterialTheme.typography.labelLarge)
                    // The update text scrolls inside a 240 dp cap, so long release notes do not
                    // push the buttons out of the dialog.
                    Column(
                        modifier = Modifier
                            .heightIn(max = 240.dp)
                            .verticalScroll(rememberScrollState())
                    ) {
                        Text(versionInfo.updateContent, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        },
        confirmButton = {
            Button(onClick = onDownload) { Text("立即更新") }
        },
        dismissButton = {
            if (!force) {
                // Neither button closes the dialog itself; closing is left to onIgnore and
                // onRemindLater.
                Row {
                    TextButton(onClick = onIgnore) { Text("忽略此版本") }
                    TextButton(onClick = onRemindLater) { Text("稍后提醒") }
                }
            }
        }
    )
}
