package com.galderen.ai.ui.viewmodels

import android.content.Context
import android.net.Uri
import android.util.Base64
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galderen.ai.data.local.entity.Message
import com.galderen.ai.data.local.entity.MessageType
import com.galderen.ai.data.remote.api.PetDialogManager
import com.galderen.ai.data.repository.DocumentRepository
import com.galderen.ai.data.repository.MessageRepository
import com.galderen.ai.util.ImageCompressor
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class ChatViewModel(
    private val context: Context,
    private val messageRepository: MessageRepository,
    private val documentRepository: DocumentRepository,
    private val petDialogManager: PetDialogManager,
    private val dollId: String,
) : ViewModel() {

    // — Loading states —
    private val _isLoading = MutableStateFlow(false)
    /**
     * Changes always assign a new list, because StateFlow emits only when the value is no longer
     * equal to the previous one.
     */
    private val _pendingImages = MutableStateFlow<List<ImageAttachment>>(emptyList())
    private val _isProcessingDocument = MutableStateFlow(false)
    // ── Document (Excel) ──────────────────────────────────────

    fun generateExcelDocument(topic: String, context: String) {
        viewModelScope.launch {
            val session = loadAuthSession()
            if (session == null) {
                showToast("请先登录")
                return@launch
            }

            // Both flags are set only after the session check, so a missing session never shows a
            // spinner; the finally block clears them on every later path.
            _isProcessingDocument.value = true
            _isLoading.value = true

            try {
                // Step 1: Inform user
                messageRepository.insertMessage(
                    Message(dollId = dollId, content = "正在为您生成Excel表格，请稍候~", isUserMessage = false)
                )

                // Step 2: Call generate API
                val result = documentRepository.generateExcel(
                    userMessage = topic,
                    sessionContext = context,
                )

                if (!result.success) {
                    messageRepository.insertMessage(
                        Message(dollId = dollId, content = "抱歉，${result.errorMessage}", isUserMessage = false)
                    )
                    // Returning here still runs the finally block, so the loading flags are reset
                    // after an error reply.
                    return@launch
                }

                // Step 3: Download
                val localFile = documentRepository.downloadDocument(result.downloadUrl!!, result.fileName!!)

                // Step 4: Insert document message
                messageRepository.insertMessage(
                    Message(
                        dollId = dollId,
                        content = "表格生成好啦！",
                        isUserMessage = false,
                        type = MessageType.DOCUMENT,
                        documentName = result.fileName,
                        documentUrl = result.downloadUrl,
                        documentSize = result.fileSize,
                        documentMimeType = result.mimeType,
                        documentLocalPath = localFile.absolutePath,
                    ),
                )

                // Step 4b: Append the xlsx generation event to the story; failures here are only logged
                try {
                    // This has its own try so a story failure cannot post the generic failure
                    // message after the document has already been delivered.
                    petDialogManager.appendStoryEvent(
                        dollId = dollId, author = "system",
                        event = "用户刚才请求生成了一份Excel表格《${result.fileName}》，主题是'$topic'。表格已生成并发送给用户。",
                    )
                } catch (e: Exception) {
                    Log.e("ChatViewModel", "Append xlsx story event failed", e)
                }

            } catch (e: Exception) {
                Log.e("ChatViewModel", "Generate Excel failed", e)
                messageRepository.insertMessage(
                    Message(dollId = dollId, content = "抱歉，表格生成失败了，请稍后再试~", isUserMessage = false)
                )
            } finally {
                _isProcessingDocument.value = false
                _isLoading.value = false
            }
        }
    }

    // ── Image ────────────────────────────────────────────────

    /** Compresses the image, caches it and adds it to the pending attachments. */
    fun sendImage(uri: Uri) {
        viewModelScope.launch {
            try {
                val compressed = ImageCompressor.compress(context, uri)
                // NO_WRAP keeps the encoded image on one line with no inserted newlines.
                val base64 = Base64.encodeToString(compressed, Base64.NO_WRAP)
                val savedPath = File(context.cacheDir, "img_${System.currentTimeMillis()}.jpg").also {
                    it.writeBytes(compressed)
                }.absolutePath

                val imageAttachment = ImageAttachment(
                    uri = uri,
                    base64 = base64,
                    localPath = savedPath,
                )

                _pendingImages.value = _pendingImages.value + imageAttachment
            } catch (e: Exception) {
                Log.e("ChatViewModel", "addPendingImage failed", e)
                showToast("图片处理失败: ${e.message}")
            }
        }
    }

    /** Remove a pending image by index before sending. */
    fun removePendingImage(index: Int) {
        val current = _pendingImages.value.toMutableList()
        // An out-of-range index is ignored and leaves the list unchanged.
        if (index in current.indices) {
            val removed = current.removeAt(index)
            // A failed delete is ignored; the attachment still leaves the list.
            try { File(removed.localPath).delete() } catch (_: Exception) {}
            _pendingImages.value = current
        }
    }

    /** Clear all pending images. */
    fun clearPendingImages() {
        // The cached files are deleted before the list is emptied, since their paths are only
        // reachable through these entries.
        _pendingImages.value.forEach { img ->
            try { File(img.localPath).delete() } catch (_: Exception) {}
        }
        _pendingImages.value = emptyList()
    }

    // ── Document ──────────────────────────────────────────────

    /** Records an uploaded Word or Excel document in the chat and asks how to change it. */
    fun processUploadedDocument(fileUri: Uri) {
        viewModelScope.launch {
            // When the repository returns no name, the fallback name is what the type check sees.
            val docName = documentRepository.getFileName(fileUri) ?: "未知文件"
            if (!documentRepository.isSupportedDocumentType(docName)) {
                showToast("暂时只支持Word和Excel文档哦~")
                return@launch
            }

            // The user's document entry is inserted before the reply, so it comes first in
            // insertion order.
            messageRepository.insertMessage(
                Message(
                    dollId = dollId,
                    content = "[文档] $docName",
                    isUserMessage = true,
                    type = MessageType.DOCUMENT,
                    documentName = docName,
                )
            )

            messageRepository.insertMessage(
                Message(
                    dollId = dollId,
                    content = "收到您的文档$docName，需要怎么修改呢？",
                    isUserMessage = false,
                )
            )
        }
    }

}
