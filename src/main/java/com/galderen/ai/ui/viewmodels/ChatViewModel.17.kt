package com.galderen.ai.ui.viewmodels

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galderen.ai.data.local.entity.Message
import com.galderen.ai.data.local.entity.MessageType
import com.galderen.ai.data.remote.api.PetDialogManager
import com.galderen.ai.data.repository.DocumentRepository
import com.galderen.ai.data.repository.MessageRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class ChatViewModel(
    private val messageRepository: MessageRepository,
    private val petDialogManager: PetDialogManager,
    private val documentRepository: DocumentRepository,
    private val dollId: String
) : ViewModel() {

    private val _isLoading = MutableStateFlow(false)

    private val _isProcessingDocument = MutableStateFlow(false)

    fun generateWordDocument(topic: String, context: String) {
        viewModelScope.launch {
            val authSession = loadAuthSession()
            // Returns before either flag is set, so no loading state needs resetting.
            if (authSession == null) { showToast("请先登录"); return@launch }
            _isProcessingDocument.value = true
            _isLoading.value = true
            try {
                // This placeholder stays in the chat on every outcome; later messages follow it.
                messageRepository.insertMessage(Message(dollId = dollId, content = "正在为您生成Word文档，请稍候~", isUser = false))
                val result = documentRepository.generateWord(topic = topic, context = context)
                if (!result.success) {
                    messageRepository.insertMessage(Message(dollId = dollId, content = "抱歉，${result.errorMessage}", isUser = false))
                } else {
                    // On success, downloadUrl and fileName are expected to be non-null; a null
                    // throws here and falls into the outer catch.
                    val tempFile = documentRepository.downloadDocument(result.downloadUrl!!, result.fileName!!)
                    messageRepository.insertMessage(Message(
                        dollId = dollId, content = "文档生成好啦！", isUser = false,
                        messageType = MessageType.DOCUMENT, filename = result.fileName,
                        documentUrl = result.downloadUrl, fileSize = result.fileSize,
                        mimeType = result.mimeType, localUri = tempFile.absolutePath
                    ))
                    // 将文档事件追加到故事时间线
                    try {
                        // Own try/catch so a failed story-event append is only logged; otherwise
                        // the outer catch would post a failure message after the document was
                        // already delivered.
                        petDialogManager.appendStoryEvent(
                            dollId = dollId,
                            source = "system",
                            text = "用户刚才请求生成了一份Word文档《${result.fileName}》，主题是'$topic'。文档已生成并发送给用户。"
                        )
                    } catch (e: Exception) {
                        Log.e("ChatViewModel", "Append doc story event failed", e)
                    }
                }
            } catch (e: Exception) {
                Log.e("ChatViewModel", "Generate Word failed", e)
                messageRepository.insertMessage(Message(dollId = dollId, content = "抱歉，文档生成失败了，请稍后再试~", isUser = false))
            } finally {
                // Runs on success, error result and exception alike, so both flags always clear.
                _isProcessingDocument.value = false
                _isLoading.value = false
            }
        }
    }

}
