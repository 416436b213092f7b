/*
 * Runs as a plain no-argument callback that asks the view model to write the visible history to a
 * file, then opens a share chooser for the returned URI. When there is nothing to export, it shows
 * a toast instead.
 */
package com.galderen.ai.ui.screens.chat

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.galderen.ai.ui.viewmodels.ChatHistoryViewModel

/**
 * 导出按钮：把当前可见的聊天记录写成文本文件，再通过 FileProvider 分享出去。
 */
internal class ChatHistoryExportAction(
    private val viewModel: ChatHistoryViewModel,
    private val context: Context
) : Function0<Unit> {
    override fun invoke() {
        // exportToFile returns null both when nothing is visible and on failure; only failure sets
        // errorMessage, which the screen shows.
        val uri = viewModel.exportToFile()
        if (uri == null) {
            // Checked right after the call, before the screen's error effect can clear the
            // message.
            if (viewModel.uiState.value.errorMessage == null) {
                Toast.makeText(context, "没有可导出的聊天记录", Toast.LENGTH_SHORT).show()
            }
            return
        }
        val sendIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "聊天记录")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val chooser = Intent.createChooser(sendIntent, "导出聊天记录")
        // Starting an activity from a non-Activity context without the new-task flag throws.
        if (context !is Activity) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(chooser)
    }
}
