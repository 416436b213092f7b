/*
 * Opens a document message's local file through a chooser, or shows a toast when no local path is
 * stored.
 */
package com.galderen.ai.ui.viewmodels

import com.galderen.ai.data.local.entity.Message
import com.galderen.ai.util.DocumentOpener

/**
 * 打开文档消息：有 localFilePath 直接打开，无则提示。
 */
fun ChatViewModel.openDocument(message: Message) {
    val filePath = message.localFilePath
    if (filePath == null) {
        showToast("文件路径不存在")
        return
    }
    // Uses the stored MIME type if there is one, and otherwise derives it from the file name.
    DocumentOpener.openWithChooser(
        context,
        filePath,
        message.fileMimeType ?: DocumentOpener.getMimeType(message.fileName ?: "")
    )
}
