package com.galderen.ai.ui.viewmodels

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galderen.ai.data.local.entity.Message
import com.galderen.ai.data.local.entity.MessageType
import com.galderen.ai.data.repository.DocumentRepository
import com.galderen.ai.data.repository.MessageRepository
import com.galderen.ai.util.DocumentOpener
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Every message this class inserts is tagged with dollId, so results land in that one chat.
 */
class ChatViewModel(
    private val messageRepository: MessageRepository,
    private val documentRepository: DocumentRepository,
    private val context: Context,
    private val dollId: String
) : ViewModel() {

    private val _isLoading = MutableStateFlow(false)

    private val _isProcessingDocument = MutableStateFlow(false)

    fun modifyDocument(fileUri: Uri, modificationRequest: String) {
        viewModelScope.launch {
            // 检查登录状态
            val authSession = loadAuthSession()
            // The login check runs before any flag is set, so returning here leaves both loading
            // flags unchanged.
            if (authSession == null) {
                showToast("请先登录")
                return@launch
            }

            // 获取文件名
            val fileName = documentRepository.getFileName(fileUri) ?: "未知文件"

            // Both flags are raised before the try block so that the finally block always clears
            // them, whether the call succeeds, fails or throws.
            _isProcessingDocument.value = true
            _isLoading.value = true

            try {
                // 发送处理中消息
                val processingMessage = Message(
                    dollId = dollId,
                    text = "正在为您修改文档，请稍候~",
                    isUser = false
                )
                // This placeholder is never removed; the result or error message is added after
                // it.
                messageRepository.insertMessage(processingMessage)

                // 根据文件类型选择修改方法
                val result = if (fileName.endsWith(".docx") || fileName.endsWith(".doc")) {
                    documentRepository.modifyWord(fileUri, modificationRequest)
                } else {
                    // Every other name goes to the Excel path, including the fallback for an
                    // unknown name and upper-case extensions, since endsWith is case-sensitive.
                    documentRepository.modifyExcel(fileUri, modificationRequest)
                }

                // A successful result must carry downloadUrl and fileName; if either is null, the
                // non-null assertions throw and the generic error below is posted instead.
                if (result.success) {
                    // 下载文档
                    val localFile = documentRepository.downloadDocument(
                        downloadToken = result.downloadUrl!!,
                        fileName = result.fileName!!
                    )

                    // 添加文档消息到聊天
                    val docMessage = Message(
                        dollId = dollId,
                        text = "文档修改完成！",
                        isUser = false,
                        messageType = MessageType.DOCUMENT,
                        documentFileName = result.fileName,
                        documentFileSize = result.fileSize,
                        documentMimeType = result.mimeType,
                        downloadUrl = localFile.absolutePath
                    )
                    // downloadUrl holds the local file path here, which openDocument later reads
                    // as a path.
                    messageRepository.insertMessage(docMessage)
                } else {
                    // 修改失败消息
                    val errorMessage = Message(
                        dollId = dollId,
                        text = "抱歉，${result.errorMessage}",
                        isUser = false
                    )
                    messageRepository.insertMessage(errorMessage)
                }
            } catch (e: Exception) {
                android.util.Log.e("ChatViewModel", "Modify document failed", e)
                val errorMessage = Message(
                    dollId = dollId,
                    text = "抱歉，文档修改失败了，请稍后再试~",
                    isUser = false
                )
                messageRepository.insertMessage(errorMessage)
            } finally {
                _isProcessingDocument.value = false
                _isLoading.value = false
            }
        }
    }

    /**
     * 打开文档消息
     */
    fun openDocument(message: Message) {
        viewModelScope.launch {
            // Messages without a stored path are ignored without any feedback.
            val filePath = message.downloadUrl ?: return@launch
            val mimeType = message.documentMimeType
                ?: DocumentOpener.getMimeType(message.documentFileName ?: filePath)
            DocumentOpener.openWithChooser(
                context = context,
                filePath = filePath,
                mimeType = mimeType
            )
        }
    }

    /**
     * 下载并打开文档
     */
    fun downloadAndOpenDocument(downloadToken: String, fileName: String) {
        viewModelScope.launch {
            try {
                // Only the document flag is set here; _isLoading stays unchanged during download
                // and open.
                _isProcessingDocument.value = true

                // 显示下载中提示
                showToast("正在下载文档...")

                // 下载文档
                val localFile = documentRepository.downloadDocument(downloadToken, fileName)

                // 获取MIME类型
                val mimeType = DocumentOpener.getMimeType(fileName)

                // 打开文档
                DocumentOpener.openWithChooser(
                    context = context,
                    filePath = localFile.absolutePath,
                    mimeType = mimeType
                )
            } catch (e: Exception) {
                android.util.Log.e("ChatViewModel", "下载并打开文档失败", e)
                showToast("下载文档失败，请稍后重试")
            } finally {
                _isProcessingDocument.value = false
            }
        }
    }
}
