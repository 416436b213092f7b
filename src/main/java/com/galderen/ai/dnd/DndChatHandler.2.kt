package com.galderen.ai.dnd

import com.galderen.ai.data.local.entity.Message
import com.galderen.ai.data.local.entity.MessageAction
import com.galderen.ai.data.local.entity.MessageActionType
import com.galderen.ai.data.local.entity.MessageSubtype
import com.galderen.ai.dnd.data.StorySeed
import com.galderen.ai.dnd.goal.GoalSystem
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow

@Singleton
class DndChatHandler(
    private val goalSystem: GoalSystem
) {

    // ==================== 模式切换 ====================

    private val _isDndMode = MutableStateFlow(false)

    private val _creationStep = MutableStateFlow<CharacterCreationStep?>(null)

    /** 当前操作时间戳 */
    private var currentActionTimestamp: Long = 0L

    // ==================== 当前玩家 ID ====================

    private val _activeDollId = MutableStateFlow<String>("")
    private var currentDollId = ""

    private val creationState = CharacterCreationState()

    suspend fun handleUserInput(
        content: String,
        dollId: String
    ): List<Message> {
        // 设置当前操作时间戳
        currentActionTimestamp = System.currentTimeMillis()

        val messages = mutableListOf<Message>()

        // Exit intent is checked before anything else, so it wins even in the middle of character
        // creation.
        if (detectExitIntent(content)) {
            return handleExitRequest(content, dollId)
        }

        // 检查是否是轻量级短休/长休请求
        val restRegex = Regex("""我休息了(\d+)[个]?小时""")
        // The pattern can match anywhere in the text; "个" is optional, so "我休息了3小时" also counts.
        val restMatch = restRegex.find(content)

        restMatch?.let { match ->
            val restHours = match.groupValues[1].toIntOrNull() ?: 0

            // A value of 0, or digits too large for an Int (toIntOrNull gives null, then 0),
            // matches neither branch and falls through to normal handling.
            when {
                restHours >= 8 -> {
                    // 8+ 小时 = 长休息
                    val restResult = performLongRest()

                    // 系统消息
                    messages.add(
                        createNarrationMessage(
                            dollId = dollId,
                            text = restResult,
                            subtype = MessageSubtype.SYSTEM_INFO
                        )
                    )

                    // 触发叙事回应
                    val narrateKeywords = "我休息了8个小时"
                    // The narrative is driven by this fixed phrase, not the user's text, so a
                    // 12-hour rest is narrated as 8 hours.
                    val narrateResult = processNarrativeInput(narrateKeywords, dollId)
                    messages.addAll(narrateResult)

                    return messages
                }
                restHours > 0 -> {
                    // 1-7 小时 = 短休息
                    val restResult = performShortRest()

                    // 系统消息
                    messages.add(
                        createNarrationMessage(
                            dollId = dollId,
                            text = restResult,
                            subtype = MessageSubtype.SYSTEM_INFO
                        )
                    )

                    // 触发叙事回应
                    val narrateKeywords = "我休息了1个小时"
                    // Any rest of 1 to 7 hours is narrated as 1 hour.
                    val narrateResult = processNarrativeInput(narrateKeywords, dollId)
                    messages.addAll(narrateResult)

                    return messages
                }
            }
        }

        // 角色创建流程
        if (_creationStep.value != null) {
            messages.addAll(handleCharacterCreation(content, dollId))
            return messages
        }

        // 保存游戏命令
        if (content.contains("保存游戏") || content.contains("存档")) {
            val saveResult = quickSave()
            val resultMessage = when {
                saveResult.isSuccess -> "💾 游戏已保存"
                else -> "❌ 保存失败：${saveResult.exceptionOrNull()?.message}"
            }
            messages.add(createNarrationMessage(dollId, resultMessage, MessageSubtype.SYSTEM_INFO))
            return messages
        }

        // 信息查询
        if (isInfoQuery(content)) {
            val responseMsg = handleInfoQuery(content, dollId)
            messages.add(responseMsg)
            return messages
        }

        // 目标系统: 用户行为 → 匹配目标进度
        goalSystem.updateProgressFromAction(content)

        // 目标系统: 进度更新通知
        goalSystem.progressEvents.value?.let { progressEvent ->
            messages.add(createNarrationMessage(
                dollId = dollId,
                text = progressEvent.message,
                subtype = MessageSubtype.QUEST_UPDATE
            ))
        }

        // 目标系统: 目标完成通知
        goalSystem.completionEvents.value?.let { completionEvent ->
            messages.add(createNarrationMessage(
                dollId = dollId,
                text = completionEvent.completionMessage,
                subtype = MessageSubtype.QUEST_UPDATE
            ))
        }

        // 故事模式 — 叙事流程
        val narrativeMessages = processNarrativeInput(content, dollId)
        messages.addAll(narrativeMessages)
        return messages
    }

    // ==================== 启动 D&D 模式 ====================

    private suspend fun startDndMode(dollId: String): List<Message> {
        // 设置当前 doll ID
        currentDollId = dollId
        _activeDollId.value = dollId

        _isDndMode.value = true
        // Setting a step here routes the user's next reply into character creation.
        _creationStep.value = CharacterCreationStep.CONFIRM_INTENT

        return listOf(
            createDollDialogueWithActions(
                dollId, "听起来你想开始一段冒险旅程？想要进入故事模式吗？",
                listOf(
                    MessageAction("confirm_dnd", "✨ 是的，进入故事", MessageActionType.SELECT_OPTION),
                    MessageAction("cancel_dnd", "❌ 不用，退出故事", MessageActionType.SELECT_OPTION)
                )
            )
        )
    }

    // ==================== 时间戳格式化 ====================

    private fun formatTimestamp(timestamp: Long): String {
        val now = System.currentTimeMillis()
        val diff = now - timestamp

        return when {
            // 3600000 ms is 1 hour, 86400000 is 1 day, and 604800000 is 7 days. Integer division
            // floors, so 5400000 ms shows "1小时前". A future timestamp gives a negative diff and
            // shows "刚刚".
            diff < 3600000 -> "刚刚"
            diff < 86400000 -> "${diff / 3600000}小时前"
            diff < 604800000 -> "${diff / 86400000}天前"
            else -> {
                // Older entries show only month and day, with no year, using the default locale
                // and time zone.
                val sdf = java.text.SimpleDateFormat("MM-dd", java.util.Locale.getDefault())
                sdf.format(java.util.Date(timestamp))
            }
        }
    }

    // ==================== 故事种子选择 ====================

    private suspend fun askStorySeedSelection(dollId: String): List<Message> {
        _creationStep.value = CharacterCreationStep.SELECT_STORY
        return emptyList()
    }

    private fun generateDndStorySeeds(): List<StorySeed> {
        return emptyList()
    }

    private suspend fun askStoryPreference(dollId: String): List<Message> {
        return emptyList()
    }

    // ==================== 启动角色创建对话 ====================

    private suspend fun startCharacterCreation(dollId: String): List<Message> {
        // 初始化创建状态
        creationState.forDoll = false
        // This clears options left from an earlier creation so they don't carry into this one.
        creationState.currentRaceOptions.clear()
        creationState.selectedRaceForDetail = ""
        creationState.currentClassOptions.clear()
        creationState.selectedClassForDetail = ""
        creationState.currentBackgroundOptions.clear()
        creationState.selectedBackgroundForDetail = ""

        _creationStep.value = CharacterCreationStep.SELECT_RACE

        return emptyList()
    }
}
