package com.galderen.ai.ui.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galderen.ai.data.repository.DndStoryRepository
import com.galderen.ai.data.repository.MessageRepository
import com.galderen.ai.dnd.DndChatHandler
import com.galderen.ai.dnd.save.SaveLoadService
import com.galderen.ai.ui.components.SaveSlotData
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class ChatViewModel(
        private val messageRepository: MessageRepository,
        private val dndChatHandler: DndChatHandler,
        private val dndStoryRepository: DndStoryRepository,
        private val dollId: String,
) : ViewModel() {

    // 当前存档槽位数据（数据库 + 文件系统）
    private val _currentSaveSlots = MutableStateFlow<List<SaveSlotData>>(emptyList())
    // 存档列表（存档槽位模型）
    private val _saveSlots = MutableStateFlow<List<SaveLoadService.SaveSlot>>(emptyList())
    // 存档保存中状态（快速保存/手动保存）
    private val _isSaving = MutableStateFlow(false)
    private val _isLoading = MutableStateFlow(false)

    // ==================== 存档槽位操作 ====================

    /** 刷新存档槽位列表：合并数据库记录与存档文件 */
    private suspend fun refreshSaveSlotList() {
        // 1. 从主库获取该Doll的所有故事记录
        val dbStories = dndStoryRepository.getStoriesByDollId(dollId).first()
        val dbSlots = buildSaveSlotData(dbStories)

        // 2. 从存档文件系统获取存档
        val fsSaves = dndChatHandler.getFileSystemSaves(dollId)
        // 过滤：只保留本Doll名下的存档
        val validStoryIds = dbStories.map { it.id }.toSet()
        // File saves are kept only if their storyId belongs to one of this doll's database
        // stories; any other file save is dropped from the list.
        val fsValidSaves = fsSaves.filter { it.storyId in validStoryIds }

        // 3. 合并：数据库记录为主，文件系统存档作为补充
        val existingIds = dbSlots.map { it.storyId }.toSet()
        // When a story has both a database record and a file save, the database slot wins.
        // File-only saves get placeholder values: saveCount 1 and zero affection and turns.
        val missingSaves =
                fsValidSaves
                        .filter { it.storyId !in existingIds }
                        .map { save ->
                            SaveSlotData(
                                    storyId = save.storyId,
                                    storyName = save.title,
                                    characterName = save.characterSummary ?: "未知角色",
                                    characterSchool = "",
                                    characterType = "",
                                    saveCount = 1,
                                    affectionPoints = 0,
                                    totalTurns = 0,
                                    lastSaveTime = save.saveTime,
                            )
                        }

        // 最终列表 = 数据库已有 + 文件系统补充（去重）
        _currentSaveSlots.value = dbSlots + missingSaves
    }

    fun onNewStoryClicked() {
        // The five-slot cap counts _currentSaveSlots, which is only as fresh as the last
        // refreshSaveSlotList run. The check runs before the dialog is hidden, so a full list
        // leaves the dialog open.
        if (_currentSaveSlots.value.size >= 5) {
            showToast("存档已满（5/5），请删除旧存档后再开启新故事")
            return
        }
        hideSaveSlotDialog()
        viewModelScope.launch {
            val msgs = dndChatHandler.handleUserInput("new_story", dollId)
            // Messages are inserted one at a time, in the order the handler returned them.
            for (m in msgs) {
                messageRepository.insertMessage(m)
            }
        }
    }

    /** 快速开始：自动创建新故事并完成初始化 */
    fun onQuickStartClicked() {
        // This uses the same five-slot cap as onNewStoryClicked.
        if (_currentSaveSlots.value.size >= 5) {
            showToast("存档已满（5/5），请删除旧存档后再开启新故事")
            return
        }
        hideSaveSlotDialog()
        viewModelScope.launch {
            _isLoading.value = true
            try {
                val msgs = dndChatHandler.quickStart(dollId)
                for (m in msgs) {
                    messageRepository.insertMessage(m)
                }
            } finally {
                _isLoading.value = false
            }
        }
    }

    /** 快速保存 */
    fun quickSave() {
        viewModelScope.launch {
            _isSaving.value = true
            try {
                val result = dndChatHandler.quickSave()
                if (result.isSuccess) {
                    showToast("游戏已保存")
                } else {
                    showToast("保存失败: ${result.exceptionOrNull()?.message}")
                }
            } finally {
                _isSaving.value = false
            }
        }
    }

    /** 手动存档（输入标题） */
    fun manualSave(title: String) {
        viewModelScope.launch {
            _isSaving.value = true
            try {
                val result = dndChatHandler.manualSave(title)
                if (result.isSuccess) {
                    showToast("存档成功")
                    // Only after a successful save is _saveSlots reloaded; _currentSaveSlots is
                    // left unchanged here.
                    refreshSaveSlots()
                } else {
                    showToast("存档失败: ${result.exceptionOrNull()?.message}")
                }
            } finally {
                _isSaving.value = false
            }
        }
    }

    /** 刷新存档列表 */
    fun refreshSaveSlots() {
        viewModelScope.launch { _saveSlots.value = dndChatHandler.getAllSaves() }
    }
}
