/*
 * Backs a chat-history screen for one doll by merging three sources into a single
 * ChatHistoryUiState: the doll record, the user profile and the doll's messages, each collected in
 * its own coroutine once initialize supplies the id. Search, selection and deletion methods each
 * replace that state with a copied value, so the screen sees every change as one new immutable
 * snapshot through uiState. The deletion methods only reset selection, and the displayed list
 * changes only when the message flow emits again. Export and day grouping both work from the
 * filtered list, so an active search narrows them too.
 */
package com.galderen.ai.ui.viewmodels

import android.content.Context
import android.net.Uri
import android.util.Log

import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.galderen.ai.data.local.datastore.UserProfilePreferences
import com.galderen.ai.data.local.entity.Message
import com.galderen.ai.data.repository.DollRepository
import com.galderen.ai.data.repository.MessageRepository

import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

@HiltViewModel
class ChatHistoryViewModel @Inject constructor(
    private val messageRepository: MessageRepository,
    private val dollRepository: DollRepository,
    private val userProfilePreferences: UserProfilePreferences,
    @ApplicationContext private val context: Context
) : ViewModel() {

    private val TAG = "ChatHistoryViewModel"
    
    /**
     * Only this class writes the state; uiState exposes the same flow read-only, and every update
     * replaces the whole value via copy.
     */
    private val _uiState = MutableStateFlow(ChatHistoryUiState())
    val uiState: StateFlow<ChatHistoryUiState> = _uiState.asStateFlow()
    
    /**
     * Must be set by initialize before any load or deleteAllMessages runs, because each of them
     * reads this field.
     */
    private var dollId: String = ""
    
    /**
     * The id is stored before the loaders launch because they read the field. Each call starts
     * three more collectors alongside any still running, and all of them end when viewModelScope
     * is cancelled.
     */
    fun initialize(dollId: String) {
        this.dollId = dollId
        loadMessages()
        loadDollInfo()
        loadUserAvatar()
    }
    
    private fun loadDollInfo() {
        // The catch operator logs errors emitted by the flow, while the outer try handles
        // exceptions thrown outside it, such as by getDollById itself. A null doll falls back to a
        // fixed title and an empty avatar.
        viewModelScope.launch {
            try {
                dollRepository.getDollById(dollId)
                    .catch { exception ->
                        Log.e(TAG, "Error loading doll info", exception)
                    }
                    .collectLatest { doll ->
                        _uiState.value = _uiState.value.copy(
                            dollName = doll?.name ?: "聊天记录",
                            dollAvatar = doll?.avatar ?: ""
                        )
                    }
            } catch (e: Exception) {
                Log.e(TAG, "Error loading doll info", e)
            }
        }
    }
    
    private fun loadUserAvatar() {
        viewModelScope.launch {
            try {
                // collectLatest keeps running for the ViewModel's lifetime, so every later profile
                // emission updates userAvatar.
                userProfilePreferences.userProfile
                    .catch { exception ->
                        Log.e(TAG, "Error loading user avatar", exception)
                    }
                    .collectLatest { profile ->
                        _uiState.value = _uiState.value.copy(userAvatar = profile.avatar)
                    }
            } catch (e: Exception) {
                Log.e(TAG, "Error loading user avatar", e)
            }
        }
    }
    
    private fun loadMessages() {
        viewModelScope.launch {
            // isLoading stays true until the first message list arrives or the flow fails, and
            // both paths reset it.
            _uiState.value = _uiState.value.copy(isLoading = true)
            
            messageRepository.getMessagesByDollId(dollId)
                .catch { exception ->
                    Log.e(TAG, "Error loading messages", exception)
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        errorMessage = "加载聊天记录失败，请稍后重试"
                    )
                }
                .collectLatest { messageList ->
                    val filteredMessages = if (_uiState.value.searchQuery.isBlank()) {
                        messageList
                    } else {
                        messageList.filter { 
                            it.content.contains(_uiState.value.searchQuery, ignoreCase = true) 
                        }
                    }
                    
                    _uiState.value = _uiState.value.copy(
                        messages = messageList,
                        filteredMessages = filteredMessages,
                        isLoading = false
                    )
                }
        }
    }
    
    /**
     * The query is stored first, then the full messages list is refiltered. A blank query such as
     * "  " restores the whole list and marks search inactive.
     */
    fun onSearchQueryChange(query: String) {
        _uiState.value = _uiState.value.copy(
            searchQuery = query,
            isSearchActive = query.isNotBlank()
        )
        
        val filteredMessages = if (query.isBlank()) {
            _uiState.value.messages
        } else {
            _uiState.value.messages.filter { 
                it.content.contains(query, ignoreCase = true) 
            }
        }
        
        _uiState.value = _uiState.value.copy(filteredMessages = filteredMessages)
    }
    
    /**
     * Entering or leaving selection mode both discard any current selection.
     */
    fun toggleSelectionMode() {
        _uiState.value = _uiState.value.copy(
            isSelectionMode = !_uiState.value.isSelectionMode,
            selectedMessages = emptySet()
        )
    }
    
    /**
     * Selection mode follows whether the set is empty. Selecting any id turns it on, and removing
     * the last selected id turns it off, e.g. {a} toggled with a gives {} and leaves selection
     * mode.
     */
    fun toggleMessageSelection(messageId: String) {
        val currentSelection = _uiState.value.selectedMessages
        val newSelection = if (currentSelection.contains(messageId)) {
            currentSelection - messageId
        } else {
            currentSelection + messageId
        }
        _uiState.value = _uiState.value.copy(selectedMessages = newSelection, isSelectionMode = newSelection.isNotEmpty())
    }
    
    /**
     * Only the currently visible, filtered ids are selected, and isSelectionMode is left as it is.
     */
    fun selectAllMessages() {
        val allMessageIds = _uiState.value.filteredMessages.map { it.id }.toSet()
        _uiState.value = _uiState.value.copy(selectedMessages = allMessageIds)
    }
    
    fun clearSelection() {
        _uiState.value = _uiState.value.copy(selectedMessages = emptySet(), isSelectionMode = false)
    }
    
    fun deleteSelectedMessages() {
        viewModelScope.launch {
            try {
                // The ids are snapshotted before the suspending delete. An empty selection does
                // nothing. The selection clears only after the delete returns; on failure it is
                // kept and an error message is set.
                val messagesToDelete = _uiState.value.selectedMessages.toList()
                if (messagesToDelete.isNotEmpty()) {
                    messageRepository.deleteMessagesByIds(messagesToDelete)
                    _uiState.value = _uiState.value.copy(
                        selectedMessages = emptySet(),
                        isSelectionMode = false
                    )
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error deleting messages", e)
                _uiState.value = _uiState.value.copy(
                    errorMessage = "删除失败，请稍后重试"
                )
            }
        }
    }
    
    fun deleteAllMessages() {
        viewModelScope.launch {
            try {
                // Removes every message for the doll regardless of the current filter or
                // selection.
                messageRepository.deleteMessagesByDollId(dollId)
                _uiState.value = _uiState.value.copy(
                    selectedMessages = emptySet(),
                    isSelectionMode = false
                )
            } catch (e: Exception) {
                Log.e(TAG, "Error deleting all messages", e)
                _uiState.value = _uiState.value.copy(
                    errorMessage = "清空记录失败，请稍后重试"
                )
            }
        }
    }
    
    /**
     * Runs synchronously in the caller and exports only the filtered messages. It returns null
     * both when nothing is visible, with no error set, and on any failure, where an error message
     * is set.
     */
    fun exportToFile(): Uri? {
        return try {
            val messages = _uiState.value.filteredMessages
            if (messages.isEmpty()) {
                return null
            }
            
            val dollName = _uiState.value.dollName
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            // '/' in the doll name becomes '_' so the name cannot add a path segment, e.g. "A/B"
            // gives "A_B_…". The yyyyMMdd date makes a second export on the same day overwrite the
            // first, because writeText replaces existing content.
            val fileName = "${dollName.replace('/', '_')}_聊天记录_${SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())}.txt"
            
            val content = buildString {
                appendLine("=".repeat(50))
                appendLine("聊天记录导出")
                appendLine("人偶: $dollName")
                appendLine("导出时间: ${dateFormat.format(Date())}")
                appendLine("消息总数: ${messages.size}")
                appendLine("=".repeat(50))
                appendLine()
                
                messages.forEach { message ->
                    val time = dateFormat.format(Date(message.timestamp))
                    // Messages flagged isUser get a fixed self label, and all others are
                    // attributed to the doll name.
                    val sender = if (message.isUser) "我" else dollName
                    appendLine("[$time] $sender:")
                    appendLine(message.content)
                    appendLine()
                }
                
                appendLine("=".repeat(50))
                appendLine("导出完成")
                appendLine("=".repeat(50))
            }
            
            // mkdirs is a no-op when the exports directory already exists. The authority passed
            // below must match a FileProvider declared with that name; otherwise getUriForFile
            // throws and the catch reports an export failure.
            val file = File(context.filesDir, "exports")
            file.mkdirs()
            val exportFile = File(file, fileName)
            exportFile.writeText(content)
            
            FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                exportFile
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error exporting messages", e)
            _uiState.value = _uiState.value.copy(
                errorMessage = "导出失败，请稍后重试"
            )
            null
        }
    }
    
    fun clearError() {
        _uiState.value = _uiState.value.copy(errorMessage = null)
    }
    
    /**
     * Messages are keyed by their local yyyy-MM-dd string. Today's and yesterday's dates are
     * swapped for fixed labels, and groupBy keeps the order of first appearance in
     * filteredMessages.
     */
    fun getGroupedMessages(): Map<String, List<Message>> {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val today = dateFormat.format(Date())
        // Yesterday is now minus 86,400,000 ms, which is 24 hours. A message stamped exactly 24
        // hours ago therefore formats to this date and lands under the yesterday label.
        val yesterday = dateFormat.format(Date(System.currentTimeMillis() - 86400000))
        
        return _uiState.value.filteredMessages.groupBy { message ->
            val messageDate = dateFormat.format(Date(message.timestamp))
            when {
                messageDate == today -> "今天"
                messageDate == yesterday -> "昨天"
                else -> messageDate
            }
        }
    }
}
