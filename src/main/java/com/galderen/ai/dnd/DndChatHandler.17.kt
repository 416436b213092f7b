package com.galderen.ai.dnd

import android.util.Log
import com.galderen.ai.data.local.entity.DndCharacter
import com.galderen.ai.data.local.entity.DndStory
import com.galderen.ai.data.local.entity.Message
import com.galderen.ai.data.local.entity.MessageSubtype
import com.galderen.ai.data.remote.api.InsufficientCreditsException
import com.galderen.ai.data.repository.DndCharacterRepository
import com.galderen.ai.dnd.ai.DmPromptBuilder
import com.galderen.ai.dnd.ai.DndAiService
import com.galderen.ai.dnd.goal.GoalSystem
import com.galderen.ai.dnd.service.BatchCheckResult
import com.galderen.ai.dnd.service.CheckProcessor
import com.galderen.ai.dnd.service.CheckQueueManager
import com.galderen.ai.dnd.service.PendingCheck
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

/**
 * D&D模式聊天处理器
 *
 * 核心职责：
 * 1. 处理用户输入，调用DM主持人进行叙事交互
 * 2. 解析AI回复中的属性检定请求并交由CheckProcessor处理
 */
@Singleton
class DndChatHandler @Inject constructor(
    private val characterRepository: DndCharacterRepository,
    private val goalSystem: GoalSystem,
    private val dndAiService: DndAiService,
    private val checkProcessor: CheckProcessor,
    private val checkQueueManager: CheckQueueManager
) {

    private val _currentStory = MutableStateFlow<DndStory?>(null)
    private val _playerCharacter = MutableStateFlow<DndCharacter?>(null)

    /** 当前操作的时间戳（用于检定结果关联） */
    private var currentActionTimestamp: Long = 0

    /** 非战斗方式累计获得的金币（用于约束AI不要无限刷金币） */
    private var narrativeGoldGained: Int = 0

    // ===== 核心业务 - 生成正常AI响应 =====

    private suspend fun generateAiResponse(userInput: String, dollId: String): Pair<Message, Message?> {
        return try {
            val story = _currentStory.value
            val player = _playerCharacter.value
            // With no story, nothing is looked up and the list is empty.
            val npcs = story?.let { characterRepository.getCharactersByStory(it.id) } ?: emptyList()
            // This keeps the player out of the NPC list. With no player, every character stays in.
            val otherNpcs = npcs.filter { it.id != player?.id }
            val role = DmPromptBuilder.DmRole.HOST
            val mainGoal = goalSystem.getMainGoal()?.let { listOf(it) } ?: emptyList()

            val conversationMessages = buildConversationMessages()

            // The reminder starts only above 30 gold, so at 31 or more. At 30 or less it is an
            // empty string and adds nothing to the prompt.
            val narrativeGoldReminder = if (narrativeGoldGained > 30) {
                "\n[系统提醒] 本场游戏中，玩家已通过非战斗方式累计获得${narrativeGoldGained}金币。请合理限制玩家通过非战斗方式获取金币的行为，不要让玩家无限刷金币。合理的方式包括：地上已经没有金币可捡、NPC不愿意再给、金币已经被捡完了等。\n"
            } else {
                ""
            }

            val response = dndAiService.generateDmResponse(
                dmName = "主持人",
                story = story,
                player = player,
                otherNpcs = otherNpcs,
                playerGoals = mainGoal,
                userInput = userInput,
                dmRole = role,
                conversationMessages = conversationMessages,
                narrativeGoldReminder = narrativeGoldReminder
            )
            response
        } catch (e: InsufficientCreditsException) {
            Pair(
                createNarrationMessage(
                    dollId,
                    "INSUFFICIENT_VCOIN_MARKER",
                    com.galderen.ai.data.local.entity.MessageSubtype.SYSTEM_INFO
                ),
                null
            )
        } catch (e: Exception) {
            Pair(
                createNarrationMessage(
                    dollId,
                    "生成响应时出错，请重试。",
                    com.galderen.ai.data.local.entity.MessageSubtype.ERROR
                ),
                null
            )
        }
    }

    /**
     * 检查AI回复中是否有属性检定请求
     */
    suspend fun handleCheckRequestIfNeeded(
        aiMessage: Message,
        dollId: String
    ): List<Message>? {
        val metadataJson = aiMessage.metadataJson ?: return null

        return try {
            val json = JSONObject(metadataJson)
            
            // Clear first so that checks still queued from an earlier message are never processed
            // with this one's.
            checkQueueManager.clear()

            val checksToAdd = mutableListOf<PendingCheck>()

            // 优先读取多项检定数组，否则回退到单个检定请求
            val checkRequests = json.optJSONArray("checkRequests")
            // An empty "checkRequests" array counts as absent, so the single "checkRequest" object
            // is used instead.
            if (checkRequests != null && checkRequests.length() > 0) {
                for (j in 0 until checkRequests.length()) {
                    val req = checkRequests.optJSONObject(j)
                    // Entries that are not objects are skipped, but order keeps the original index
                    // j, so orders can have gaps.
                    if (req != null) {
                        checksToAdd.add(parseCheckRequest(req, j))
                    }
                }
            } else {
                val checkRequestObj = json.optJSONObject("checkRequest")
                if (checkRequestObj != null) {
                    checksToAdd.add(parseCheckRequest(checkRequestObj, 0))
                }
            }

            // No usable request means no check, and the caller gets null.
            if (checksToAdd.isEmpty()) return null

            checkQueueManager.addChecks(checksToAdd)
            // Without a player character there is nothing to roll against, so the result is null.
            val player = _playerCharacter.value ?: return null

            val allChecks = checkQueueManager.getAllChecks()
            val (batchResult, sceneDescription) = checkProcessor.processChecksWithAi(
                allChecks,
                player,
                currentActionTimestamp,
                { },
                { checkResult ->
                    Log.d(
                        "DndChatHandler",
                        "检定完成 ${checksToAdd.size} 项，角色 ${player.id}，动作 $currentActionTimestamp: $checkResult"
                    )
                },
                { _: BatchCheckResult, _: String -> }
            )

            // Empty the queue again so the next message starts with no leftover checks.
            checkQueueManager.clear()

            val feedback = batchResult.toFeedbackString()

            val resultMessages = mutableListOf<Message>()
            
            // This keeps the text between "[检定反馈：" and the first "]". If the marker is missing,
            // the whole feedback is kept up to its first "]".
            val resultMessage = createNarrationMessage(
                dollId, "🎲 ${feedback.substringAfter("[检定反馈：").substringBefore("]")}",
                com.galderen.ai.data.local.entity.MessageSubtype.DICE_ROLL
            )
            resultMessages.add(resultMessage)
            
            val sceneMessage = createNarrationMessage(
                dollId, sceneDescription,
                com.galderen.ai.data.local.entity.MessageSubtype.SCENE_DESCRIPTION
            )
            resultMessages.add(sceneMessage)

            // On success there are always two messages: the dice roll first, then the scene.
            resultMessages
        } catch (e: Exception) {
            Log.e("DndChatHandler", "处理检定请求失败", e)
            null
        }
    }

    private fun parseCheckRequest(req: JSONObject, order: Int): PendingCheck {
        // Missing fields get defaults, for example dc 15 and ability "未知".
        return PendingCheck(
            type = req.optString("type", "检定"),
            stat = req.optString("ability", "未知"),
            dc = req.optInt("dc", 15),
            description = req.optString("description", ""),
            order = order,
            advantage = req.optBoolean("advantage", false),
            disadvantage = req.optBoolean("disadvantage", false),
            targetStat = req.optString("target", "")
        )
    }

    /**
     * 为NPC构建形象描述（根据种族/性别/头衔）
     */
    private fun buildNpcDescriptionForAvatar(race: String, gender: String, title: String): String {
        val parts = mutableListOf<String>()
        if (race.isNotBlank()) parts.add(race)
        if (gender.isNotBlank()) {
            val genderDesc = when (gender) {
                "男" -> "男性"
                "女" -> "女性"
                else -> gender
            }
            parts.add(genderDesc)
        }
        if (title.isNotBlank()) parts.add(title)
        // Blank parts are skipped. ("精灵", "女", "") gives "精灵 女性", and all blank gives "".
        return parts.joinToString(" ")
    }
}
