/*
 * Lays out the pending-install dialog body as a padded column: a bold title, a line naming the
 * downloaded version, an optional scrollable block of release notes, then three full-width
 * buttons. Each button's click handler is an action object built from the activity, the APK path
 * and the shared showPendingUpdateDialog state. Hiding the dialog is therefore left to those
 * actions writing that state, not to this composable.
 */
package com.galderen.ai

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * 待安装更新对话框的内容（MainActivityOnCreateContent 的 Card 内）：
 * 已下载的版本与更新内容，按钮为 立即安装 / 今天不再提醒 / 关闭。
 */
@Composable
internal fun MainActivityDialogContent(
    version: String,
    updateContent: String,
    activity: MainActivity,
    apkPath: String,
    showPendingUpdateDialog: MutableState<Boolean>
) {
    Column(modifier = Modifier.padding(20.dp)) {
        Text(
            text = "新版本已下载完成",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = "版本 $version 已准备就绪，是否立即安装？",
            style = MaterialTheme.typography.bodyMedium
        )
        // The notes heading, its spacer and the text are all skipped when updateContent is empty
        // or whitespace only, so the version line leads straight into the button spacing.
        if (updateContent.isNotBlank()) {
            Spacer(modifier = Modifier.height(8.dp))
            Text("更新内容", style = MaterialTheme.typography.labelLarge)
            // Notes taller than 200 dp scroll inside this inner column instead of pushing the
            // buttons out of the card; the scroll position is remembered across recompositions.
            Column(
                modifier = Modifier
                    .heightIn(max = 200.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                Text(updateContent, style = MaterialTheme.typography.bodyMedium)
            }
        }
        Spacer(modifier = Modifier.height(16.dp))
        // The action objects are built again on each recomposition and passed where a click lambda
        // is expected, so each one must be callable with no arguments.
        Button(
            onClick = InstallUpdateApk(apkPath, activity, showPendingUpdateDialog),
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("立即安装")
        }
        TextButton(
            onClick = SkipUpdateReminderToday(activity, showPendingUpdateDialog),
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("今天不再提醒")
        }
        TextButton(
            onClick = DismissPendingUpdateDialog(showPendingUpdateDialog),
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("关闭")
        }
    }
}
