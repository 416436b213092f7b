package com.galderen.ai.ui.viewmodels

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galderen.ai.data.local.entity.DndStory
import com.galderen.ai.data.repository.DndCharacterRepository
import com.galderen.ai.data.repository.DndStoryRepository
import com.galderen.ai.dnd.DndChatHandler
import com.galderen.ai.dnd.save.SaveLoadService
import com.galderen.ai.ui.components.SaveSlotData
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class ChatViewModel : ViewModel() {

    private lateinit var dndStoryRepository: DndStoryRepository
    internal lateinit var characterRepository: DndCharacterRepository
    internal lateinit var dndChatHandler: DndChatHandler
    private lateinit var saveLoadService: SaveLoadService

    private lateinit var _isLoading: MutableStateFlow<Boolean>

    /**
     * Runs one repository lookup per story, in list order. A story with no player character still
     * gets a slot, with a placeholder name, level 1 and 0/0 HP.
     */
    suspend fun buildSaveSlotData(stories: List<DndStory>): List<SaveSlotData> {
        return stories.map { story ->
            val character = characterRepository.getPlayerCharacter(story.id)
            SaveSlotData(
                storyId = story.id,
                storyTitle = story.title,
                characterName = character?.name ?: "未知角色",
                characterRace = character?.race ?: "",
                characterClass = character?.characterClass ?: "",
                characterLevel = character?.level ?: 1,
                hp = character?.currentHp ?: 0,
                maxHp = character?.maxHp ?: 0,
                updatedAt = story.updatedAt
            )
        }
    }

    /**
     * 加载存档
     */
    fun loadSaveSlot(storyId: String) {
        viewModelScope.launch {
            hideSaveSlotDialog()
            // The flag stays true through the delay and the follow-up narration request; the
            // finally block clears it even if loading throws or the coroutine is cancelled.
            _isLoading.value = true
            try {
                val result = dndChatHandler.loadStory(storyId)
                if (result.isSuccess) {
                    showToast("存档加载成功")
                    // 加载成功后自动触发一次场景描述
                    delay(500)
                    handleDndModeMessageInternal("故事继续。请以旁白口吻描述当前场景和玩家的处境。")
                } else {
                    // A failed result only shows a toast, which reads "null" when the failure
                    // carries no message.
                    val exception = result.exceptionOrNull()
                    showToast("加载失败: ${exception?.message}")
                }
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * 删除存档
     */
    fun deleteSaveSlot(storyId: String) {
        viewModelScope.launch {
            // The steps have no rollback. If deleting the saves throws, the story record is
            // already gone, the list is not refreshed, and only the failure toast shows.
            try {
                // 1. 删除故事记录
                dndStoryRepository.deleteStory(storyId)
                // 2. 删除该故事的所有存档
                saveLoadService.deleteAllSavesForStory(storyId)
                // 3. 刷新存档列表
                refreshSaveSlotList()
                showToast("存档已删除")
            } catch (e: Exception) {
                showToast("删除失败: ${e.message}")
            }
        }
    }

    /**
     * 重命名存档
     */
    fun renameSaveSlot(storyId: String, newTitle: String) {
        viewModelScope.launch {
            try {
                val story = dndStoryRepository.getStoryById(storyId)
                // A missing story stops here, before any update or list refresh.
                if (story == null) {
                    showToast("无法重命名：该存档数据已重置，请删除后重新创建故事")
                    return@launch
                }
                // Only the title changes; every other field of the stored story is kept.
                val updatedStory = story.copy(title = newTitle)
                dndStoryRepository.updateStory(updatedStory)
                refreshSaveSlotList()
                showToast("已重命名")
            } catch (e: Exception) {
                Log.e("ChatViewModel", "renameSaveSlot failed", e)
                showToast("重命名失败: ${e.message}")
            }
        }
    }
}
