/*
 * Exposes the stored dolls and a matching screen state, and runs background work for the dollhouse
 * screen. The repository flow feeds the dolls StateFlow, and each emitted list also sets uiState
 * to Empty or Success. The init block keeps that flow collected, so uiState leaves Loading once
 * the repository first emits. On creation it also starts a one-off cloud sync and an hourly
 * emotion check, both in viewModelScope, so they stop when the ViewModel is cleared. Deleting a
 * doll clears its floating window, messages and pet dialog state before the doll itself.
 */
package com.galderen.ai.ui.viewmodels

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galderen.ai.data.local.entity.Doll
import com.galderen.ai.data.remote.api.PetDialogManager
import com.galderen.ai.data.repository.DollRepository
import com.galderen.ai.data.repository.MessageRepository
import com.galderen.ai.service.EmotionService
import com.galderen.ai.service.floating.FloatingWindowService
import com.galderen.ai.ui.screens.UiState
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class DollhouseViewModel @Inject constructor(
    private val dollRepository: DollRepository,
    private val messageRepository: MessageRepository,
    private val petDialogManager: PetDialogManager,
    private val emotionService: EmotionService
) : ViewModel() {
    
    companion object {
        private const val TAG = "DollhouseViewModel"
    }
    
    /**
     * A repository error becomes an empty list, which then sets uiState to Empty. The onEach
     * lambda runs only once the flow is collected in init, which is after _uiState below has been
     * initialized. Upstream stays active for 5000 ms after the last subscriber leaves.
     */
    val dolls: StateFlow<List<Doll>> = flow { emitAll(dollRepository.getAllDolls()) }
        .catch { emit(emptyList()) }
        .onEach { dollList -> _uiState.value = if (dollList.isEmpty()) UiState.Empty else UiState.Success }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    
    /**
     * Starts as Loading and is written only by the onEach step of dolls.
     */
    private val _uiState = MutableStateFlow<UiState>(UiState.Loading)
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()
    
    init {
        viewModelScope.launch {
            // Keeps dolls subscribed; uiState is set only from real repository emissions, so
            // Loading stays until the repository emits.
            dolls.collect { }
        }
        
        // 初始化时自动同步云端数据
        syncDollsFromCloud()
        
        // 启动情绪定期检查
        startEmotionCheckLoop()
    }
    
    /**
     * 从云端同步人偶数据到本地
     */
    private fun syncDollsFromCloud() {
        // Failures, whether reported in the result or thrown, are only logged, so they never
        // change uiState.
        viewModelScope.launch {
            try {
                Log.d(TAG, "开始从云端同步人偶数据...")
                val result = dollRepository.syncDollsWithCloud()
                if (result.success) {
                    Log.d(TAG, "云端同步成功: 上传=${result.uploadedCount}, " +
                          "下载=${result.downloadedCount}, 删除=${result.deletedCount}")
                } else {
                    Log.w(TAG, "云端同步失败: ${result.message}")
                }
            } catch (e: Exception) {
                Log.e(TAG, "云端同步异常: ${e.message}", e)
            }
        }
    }
    
    /**
     * 启动情绪定期检查
     * 每小时检查一次所有人偶的情绪状态
     */
    private fun startEmotionCheckLoop() {
        viewModelScope.launch {
            // Loops until viewModelScope is cancelled, with 3_600_000 ms, or one hour, between
            // rounds.
            while (true) {
                try {
                    // Reads the current dolls from the repository, waiting for its first emission.
                    val dollList = dollRepository.getAllDolls().first()
                    if (dollList.isNotEmpty()) {
                        Log.d(TAG, "Checking emotions for ${dollList.size} dolls")
                        
                        // 批量检查并更新情绪
                        for (doll in dollList) {
                            // oldEmotion comes from the snapshot read above, so the log fires only
                            // when the service returns a different value.
                            val oldEmotion = doll.emotion
                            val newEmotion = emotionService.checkAndUpdateEmotion(doll.id)
                            
                            if (newEmotion != oldEmotion) {
                                Log.d(TAG, "Doll ${doll.name} emotion changed: $oldEmotion -> $newEmotion")
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Catching here keeps the loop alive, so a failed round just waits for the
                    // next hour.
                    Log.e(TAG, "Error checking emotions: ${e.message}")
                }
                
                // 等待下一次检查
                delay(3_600_000L)
            }
        }
    }
    
    /**
     * 删除人偶及其相关数据
     */
    fun deleteDoll(context: Context, doll: Doll) {
        viewModelScope.launch {
            // The floating window is stopped only if it is showing this doll, and this happens
            // before any data is removed.
            if (FloatingWindowService.getCurrentDollId() == doll.id) {
                FloatingWindowService.stopService(context)
            }
            messageRepository.deleteMessagesByDollId(doll.id)
            petDialogManager.resetPet(doll.id)
            // The doll record is removed last, after its messages and pet dialog state.
            dollRepository.deleteDoll(doll)
        }
    }
}
