package com.galderen.ai.dnd

import android.util.Log
import com.galderen.ai.data.local.entity.DndCharacter
import com.galderen.ai.data.local.entity.DndStory
import com.galderen.ai.data.local.entity.GoalStatus
import com.galderen.ai.data.local.entity.GoalType
import com.galderen.ai.data.local.entity.Message
import com.galderen.ai.data.local.entity.MessageSubtype
import com.galderen.ai.data.repository.DndCharacterRepository
import com.galderen.ai.data.repository.DndStoryRepository
import com.galderen.ai.dnd.goal.GoalSystem
import com.galderen.ai.dnd.save.SaveLoadService
import com.galderen.ai.dnd.service.DiceService
import com.galderen.ai.dnd.service.TimeService
import com.galderen.ai.ui.components.NarrationMessageBuilder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * D&D 聊天处理器
 *
 * 负责处理用户消息，包括：
 * - 角色、背包、法术、任务、时间与存档信息的展示
 * - 目标与任务系统
 * - 存档系统
 */
@Singleton
class DndChatHandler @Inject constructor(
    private val storyRepository: DndStoryRepository,
    private val characterRepository: DndCharacterRepository,
    private val timeService: TimeService,
    private val goalSystem: GoalSystem,
    private val saveLoadService: SaveLoadService,
) {

    /**
     * These hold the in-memory session state and start as null or empty. quickSave writes them to
     * the database, and the messages read them through .value.
     */
    private val _currentStory = MutableStateFlow<DndStory?>(null)
    private val _playerCharacter = MutableStateFlow<DndCharacter?>(null)
    private val _dollCharacterName = MutableStateFlow("")

    /** 构建角色详细信息消息 */
    private fun createCharacterInfoMessage(dollId: String, character: DndCharacter?): Message {
        // With no character the reply is SYSTEM_INFO rather than CHARACTER_SHEET.
        if (character == null) {
            return createNarrationMessage(dollId, "暂无角色信息。", MessageSubtype.SYSTEM_INFO)
        }
        
        val infoText = buildString {
            appendLine("📊 ${character.name} 的属性")
            appendLine()
            appendLine("力量: ${character.strength} (${DiceService.getAbilityModifier(character.strength)})")
            appendLine("敏捷: ${character.dexterity} (${DiceService.getAbilityModifier(character.dexterity)})")
            appendLine("体质: ${character.constitution} (${DiceService.getAbilityModifier(character.constitution)})")
            appendLine("智力: ${character.intelligence} (${DiceService.getAbilityModifier(character.intelligence)})")
            appendLine("感知: ${character.wisdom} (${DiceService.getAbilityModifier(character.wisdom)})")
            appendLine("魅力: ${character.charisma} (${DiceService.getAbilityModifier(character.charisma)})")
            appendLine()
            appendLine("生命值: ${character.currentHp}/${character.maxHp}")
            appendLine("护甲: ${character.currentAc}")
        }
        
        return NarrationMessageBuilder.createCharacterInfo(
            dollId = dollId,
            storyId = _currentStory.value?.id,
            text = infoText,
            subtype = MessageSubtype.CHARACTER_SHEET,
            senderName = _dollCharacterName.value.takeIf { it.isNotEmpty() }
        )
    }

    /** 构建背包消息 */
    private fun createInventoryMessage(dollId: String, character: DndCharacter?): Message {
        return createNarrationMessage(dollId, "🎒 背包内容展示（待实现）", MessageSubtype.INVENTORY_DISPLAY)
    }

    /** 构建法术列表消息 */
    private fun createSpellListMessage(dollId: String, character: DndCharacter?): Message {
        return createNarrationMessage(dollId, "✨ 法术列表展示（待实现）", MessageSubtype.SPELL_LIST)
    }

    /** 构建任务消息 */
    private suspend fun createQuestMessage(dollId: String): Message {
        // This reads the goal list as it is at this moment. It does not wait for changes.
        val goals = goalSystem.currentGoals.value
        // An empty goal list gives a fixed message instead of an empty header.
        if (goals.isEmpty()) {
            return createNarrationMessage(dollId, "📜 你当前没有设定的目标", MessageSubtype.QUEST_UPDATE)
        }
        
        // 获取主线目标
        val mainGoal = goals.find { it.goalType == GoalType.MAIN }
        // 获取进行中的非主线目标
        val sideGoals = goals.filter { it.status == GoalStatus.ACTIVE && it.goalType != GoalType.MAIN }
        
        val questText = buildString {
            appendLine("📜 当前目标")
            appendLine()
            
            if (mainGoal != null) {
                appendLine("【主线目标】${mainGoal.title}")
                appendLine("进度：${mainGoal.progress}%")
                appendLine(mainGoal.description)
                appendLine()
            }
            
            if (sideGoals.isNotEmpty()) {
                appendLine("【进行中的目标】")
                sideGoals.forEach {
                    appendLine("• ${it.title} (${it.progress}%)")
                }
            }
            
            // This counts COMPLETED goals of every type, the main goal included.
            val completed = goals.count { it.status == GoalStatus.COMPLETED }
            if (completed > 0) {
                appendLine()
                appendLine("✓ 已完成目标：$completed 个")
            }
        }
        
        return createNarrationMessage(dollId, questText, MessageSubtype.QUEST_UPDATE)
    }

    /** 构建时间消息 */
    private fun createTimeMessage(dollId: String): Message {
        val story = _currentStory.value
        // Without a loaded story the text falls back to "未知时间" instead of failing.
        val timeText = story?.let {
            timeService.formatGameTime(it.gameTimeSeconds)
        } ?: "未知时间"
        return createNarrationMessage(dollId, "🕐 当前时间：$timeText", MessageSubtype.TIME_PASSAGE)
    }

    /** 构建存档信息消息 */
    private suspend fun createSaveInfoMessage(dollId: String): Message {
        val story = _currentStory.value
        if (story == null) {
            return createNarrationMessage(dollId, "当前没有进行中的故事", MessageSubtype.SYSTEM_INFO)
        }
        
        val slots = saveLoadService.getSaveSlotsForStory(story.id)
        // Every slot falls into exactly one of the two lists, so the two counts always add up to
        // slots.size.
        val autoSaves = slots.filter { it.isAutoSave }
        val manualSaves = slots.filter { !it.isAutoSave }
        
        val saveText = buildString {
            appendLine("💾 存档信息")
            appendLine()
            appendLine("当前故事：${story.title}")
            appendLine()
            
            if (slots.isEmpty()) {
                appendLine("暂无存档")
            } else {
                appendLine("自动存档：${autoSaves.size} 个")
                appendLine("手动存档：${manualSaves.size} 个")
                appendLine()
                
                // 显示最新存档
                val latest = slots.firstOrNull()
                // This treats the first slot as the newest. Nothing here sorts, so it depends on
                // the order getSaveSlotsForStory returns.
                if (latest != null) {
                    appendLine("最新存档：${latest.title}")
                    appendLine("时间：${formatSaveTime(latest.saveTime)}")
                    latest.characterSummary?.let {
                        appendLine("角色：$it")
                    }
                }
            }
            
            appendLine()
            appendLine("你可以说「保存游戏」来创建手动存档")
        }
        
        return createNarrationMessage(dollId, saveText, MessageSubtype.SYSTEM_INFO)
    }
    
    /** 格式化存档时间 */
    private fun formatSaveTime(timestamp: Long): String {
        val date = Date(timestamp)
        // A new formatter on each call keeps SimpleDateFormat, which is not thread-safe, from
        // being shared. The timestamp is epoch milliseconds, shown in the device's default locale
        // and time zone.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        return format.format(date)
    }

    /**
     * 强制保存当前游戏状态到存档
     * 将 story 和 character 写入数据库，并创建存档槽位
     *
     * @return 存档结果
     */
    suspend fun quickSave(): Result<String> {
        // Saving needs a story. Without one it returns a failure before anything reaches either
        // repository, so no slot is created.
        val story = _currentStory.value
        if (story == null) {
            Log.e(TAG, "quickSave: _currentStory is null, cannot save")
            return Result.failure(Exception("没有进行中的故事"))
        }

        // Step 1: 将内存中的 story 同步到数据库
        storyRepository.updateStory(story)

        // Step 2: 将内存中的 character 同步到数据库
        val character = _playerCharacter.value
        // A missing character is only logged. The slot is still created, from whatever the
        // repositories already hold for the character.
        if (character != null) {
            characterRepository.updateCharacter(character)
        } else {
            Log.w(TAG, "quickSave: _playerCharacter is null, no character to save")
        }

        // Step 3: 创建存档槽位（快照）
        return saveLoadService.quickSave(story.id)
    }

    companion object {
        private const val TAG = "DndChatHandler"
    }
}
