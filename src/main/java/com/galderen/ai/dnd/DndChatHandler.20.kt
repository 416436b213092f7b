package com.galderen.ai.dnd

import android.util.Log
import com.galderen.ai.data.local.entity.DndCharacter
import com.galderen.ai.data.local.entity.Message
import com.galderen.ai.data.local.entity.MessageSubtype
import com.galderen.ai.data.repository.DndCharacterRepository
import com.galderen.ai.dnd.narrative.DiceRequestMessage
import com.galderen.ai.dnd.narrative.DiceResultMessage
import com.galderen.ai.dnd.narrative.NarrationMessage
import com.galderen.ai.dnd.narrative.NarrativeMessageParser
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Singleton scope means the pending dice context below is shared by every caller, so a later dice
 * request replaces an earlier one that has not been resolved yet.
 */
@Singleton
class DndChatHandler @Inject constructor(
    private val characterRepository: DndCharacterRepository
) {
    /**
     * Stays null until a character is assigned; while null, ability resolution in step 3c is
     * skipped and the input goes straight to the AI.
     */
    private val _playerCharacter = MutableStateFlow<DndCharacter?>(null)

    // 等待UI投掷完成回调时保存的骰子上下文
    private var pendingDiceDollId: String? = null
    private var pendingDiceRequest: DiceRequestMessage? = null
    private var pendingDiceResult: DiceResultMessage? = null

    /**
     * 处理玩家输入的完整D&D流程
     */
    private suspend fun processNarrativeInput(
        userInput: String,
        dollId: String
    ): List<Message> {
        val messages = mutableListOf<Message>()

        // 1. 意图识别：区分问询和角色扮演
        val intent = IntentDetector.detect(userInput)

        // 2. 问询类输入：直接AI回复，不触发骰子流程
        if (intent == IntentDetector.Intent.QUESTION) {
            return processAsQuestion(userInput, dollId)
        }

        // 3. 角色扮演类输入：完整流程
        // 3a. 扣除施法位（如果玩家描述了施放环法术）
        val spellConsumed = tryConsumeSpellForUserInput(userInput)
        // Each resource check returns a single system message and skips the AI call entirely.
        if (!spellConsumed) {
            val insufficientMessage = createNarrationMessage(
                dollId = dollId,
                text = "⚠️ 魔力不足！无法施放${detectSpellLevelFromInput(userInput)}环法术。请休息恢复魔力或使用其他能力。",
                subtype = MessageSubtype.SYSTEM_INFO
            )
            return listOf(insufficientMessage)
        }

        // 3b. 扣除职业资源（如果玩家描述了使用职业能力）
        val resourceConsumed = tryConsumeClassResourceForUserInput(userInput)
        if (!resourceConsumed) {
            val resourceType = detectClassResourceFromInput(userInput)
            // Falls back to a generic label when the input names no recognised class resource.
            val resourceName = resourceType?.let { getClassResourceDisplayName(it) } ?: "技能"
            val insufficientMessage = createNarrationMessage(
                dollId = dollId,
                text = "⚠️ 资源不足！无法使用${resourceName}。请休息恢复资源或使用其他能力。",
                subtype = MessageSubtype.SYSTEM_INFO
            )
            return listOf(insufficientMessage)
        }

        // 3c. 能力解析与状态扣除
        val character = _playerCharacter.value
        if (character != null && intent != IntentDetector.Intent.QUESTION) {
            when (val deductResult = AbilityResolver.resolve(userInput, character)) {
                is AbilityResolver.DeductionResult.Success -> {
                    // Compares identity, not equality: a repository write and state update happen
                    // only when the resolver returned a new instance.
                    if (deductResult.updatedCharacter !== character) {
                        characterRepository.updateCharacter(deductResult.updatedCharacter)
                        _playerCharacter.value = deductResult.updatedCharacter
                    }
                }
                is AbilityResolver.DeductionResult.Insufficient -> {
                    val insufficientMessage = createNarrationMessage(
                        dollId = dollId,
                        text = "⚠️ ${deductResult.reason}",
                        subtype = MessageSubtype.SYSTEM_INFO
                    )
                    return listOf(insufficientMessage)
                }
                else -> { /* 其他结果：继续发送给AI处理 */ }
            }
        }

        // 4. 调用叙事引擎AI获取回复
        val (aiMessage, _) = generateAiResponse(userInput, dollId)

        // 5. 解析AI回复中的叙事JSON
        val jsonStr = aiMessage.metadataJson ?: aiMessage.content
        val parseResult = NarrativeMessageParser.parse(jsonStr)

        when (parseResult) {
            is NarrativeMessageParser.ParseResult.Narration -> {
                // AI直接叙事
                messages.addAll(displayNarration(parseResult.message, dollId))
            }
            is NarrativeMessageParser.ParseResult.DiceRequest -> {
                // AI要求投骰子
                val diceRequest = parseResult.message
                // 无需检定：只显示叙事文本，不触发骰子UI
                val expectedDice = diceRequest.getExpectedDice()
                // A missing or blank expected-dice value means no check is needed. Only the
                // narration is returned, and the list is empty if the narration is also blank.
                if (expectedDice.isNullOrBlank()) {
                    if (diceRequest.narration.isNotBlank()) {
                        messages.add(createNarrationMessage(
                            dollId = dollId,
                            text = diceRequest.narration,
                            subtype = MessageSubtype.SCENE_DESCRIPTION
                        ))
                    }
                    return messages
                }

                // 先显示AI的旁白
                if (diceRequest.narration.isNotBlank()) {
                    messages.add(createNarrationMessage(
                        dollId = dollId,
                        text = diceRequest.narration,
                        subtype = MessageSubtype.SCENE_DESCRIPTION
                    ))
                }
                // 先扣除检定所需资源
                consumeResourceForCheck(diceRequest)
                // 后台完成投骰
                val diceResult = performDiceRoll(diceRequest)
                // 占位系统消息，提示等待投骰
                val pendingDiceMessage = createNarrationMessage(
                    dollId = dollId,
                    text = "🎲 投骰子中...",
                    subtype = MessageSubtype.SYSTEM_INFO
                )
                messages.add(pendingDiceMessage)
                // 保存骰子请求上下文，等待UI投掷完成回调
                pendingDiceResult = diceResult
                pendingDiceRequest = diceRequest
                pendingDiceDollId = dollId
            }
            is NarrativeMessageParser.ParseResult.PlainText -> {
                // 普通文本回复
                messages.add(aiMessage)
            }
            is NarrativeMessageParser.ParseResult.ParseError -> {
                // JSON解析失败，降级处理
                Log.e("DndChatHandler", "Narrative JSON解析失败: ${parseResult.error}")
                // The raw AI reply must be added before the warning, because the warning text
                // refers to the message above it.
                messages.add(aiMessage)
                val fallbackMessage = createNarrationMessage(
                    dollId = dollId,
                    text = "⚠️ 叙事解析失败，以上为AI原始回复",
                    subtype = MessageSubtype.SYSTEM_INFO
                )
                messages.add(fallbackMessage)
            }
        }

        return messages
    }

    /**
     * 问询类输入处理：直接AI回复，不触发骰子流程
     */
    private suspend fun processAsQuestion(userInput: String, dollId: String): List<Message> {
        val (aiMessage, _) = generateAiResponse(userInput, dollId)

        // 问询也走叙事解析
        val jsonStr = aiMessage.metadataJson ?: aiMessage.content
        val parseResult = NarrativeMessageParser.parse(jsonStr)

        return when (parseResult) {
            is NarrativeMessageParser.ParseResult.Narration -> {
                // Only Narration is rendered here. A dice request from a question falls through to
                // the raw reply, so questions never start the dice flow or set pending state.
                displayNarration(parseResult.message, dollId)
            }
            else -> {
                listOf(aiMessage)
            }
        }
    }
}
