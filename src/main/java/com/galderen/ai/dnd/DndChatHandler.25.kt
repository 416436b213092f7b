package com.galderen.ai.dnd

import android.util.Log
import com.galderen.ai.data.local.entity.DndStory
import com.galderen.ai.data.local.entity.Message
import com.galderen.ai.data.local.entity.MessageSubtype
import com.galderen.ai.data.repository.DndCharacterRepository
import com.galderen.ai.dnd.narrative.DiceRequestMessage
import com.galderen.ai.dnd.narrative.DiceResultMessage
import com.galderen.ai.dnd.narrative.NarrativeMessageParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class DndChatHandler @Inject constructor(
    private val characterRepository: DndCharacterRepository
) {
    companion object {
        private const val TAG = "DndChatHandler"

        // Minimum time the dice result stays on screen before the AI reply is shown
        private const val MIN_THINK_DELAY_MS = 4000L
    }
    
    private val _currentStory = MutableStateFlow<DndStory?>(null)

    /**
     * These fields carry one dice roll into awaitPendingDiceAiResponse. On this singleton they are
     * shared by all callers.
     */
    private var pendingDiceResult: DiceResultMessage? = null
    private var pendingDiceRequest: DiceRequestMessage? = null
    private var pendingDiceDollId: String? = null
    
    /**
     * Wait for the pending AI response to a dice roll.
     */
    suspend fun awaitPendingDiceAiResponse(): List<Message> {
        // Pending state is consumed once. It is cleared before the AI call, so a repeat call
        // returns an empty list, as does a call with no result or doll id.
        val diceResult = pendingDiceResult ?: return emptyList()
        val diceRequest = pendingDiceRequest
        val dollId = pendingDiceDollId ?: return emptyList()
        
        // Clear pending state
        pendingDiceResult = null
        pendingDiceRequest = null
        pendingDiceDollId = null
        
        val messages = mutableListOf<Message>()
        
        try {
            val aiResponseDeferred = CoroutineScope(Dispatchers.IO).async {
                generateNarrativeAiResponseWithDice(diceResult, dollId)
            }
            val startTime = System.currentTimeMillis()
            
            val narrativeResponse = aiResponseDeferred.await()
            val elapsed = System.currentTimeMillis() - startTime
            // Pads the wait so the dice result is held at least 4000 ms in total. A reply that
            // took 1500 ms waits another 2500 ms. The failure path adds no padding.
            if (elapsed < MIN_THINK_DELAY_MS) {
                kotlinx.coroutines.delay(MIN_THINK_DELAY_MS - elapsed)
            }
            
            // Apply damage to target character if applicable
            val targetDisplay = if (diceRequest?.checkType == "attack" || diceRequest?.checkType == "spell_attack") {
                // Attack checks show the target AC and other checks show a positive DC. 10 is
                // shown when the relevant value is missing.
                diceRequest?.targetAc ?: 10
            } else if ((diceRequest?.dc ?: 0) > 0) {
                diceRequest!!.dc
            } else {
                10
            }
            
            // HP changes only on a success with positive damage and a non-blank target whose name
            // exactly matches a character of the current story. Otherwise the suffix is null and
            // nothing is written.
            val hpChangeInfo = if (diceResult.success && diceResult.damage != null && (diceResult.damage ?: 0) > 0) {
                val damage = diceResult.damage ?: 0
                val targetName = diceRequest?.target?.takeIf { it.isNotBlank() }
                if (targetName != null) {
                    // With no current story the lookup list is empty, so no character is updated.
                    val storyId = _currentStory.value?.id
                    val characters = if (storyId != null) characterRepository.getCharactersByStory(storyId) else emptyList()
                    val targetChar = characters.find { it.name == targetName }
                    if (targetChar != null) {
                        val currentHp = targetChar.currentHp
                        // Clamped to 0..maxHp. With 7 HP, 12 damage and maxHp 20, the target drops
                        // to 0, not -5.
                        val newHp = (currentHp - damage).coerceIn(0, targetChar.maxHp)
                        val updatedChar = targetChar.copy(currentHp = newHp)
                        characterRepository.updateCharacter(updatedChar)
                        " (剩余生命: $newHp/${targetChar.maxHp})"
                    } else null
                } else null
            } else null
            
            // Display dice result
            val diceResultMsg = buildString {
                append("🎯 骰点结果：${diceResult.total}")
                append(if (diceResult.success) ">=" else "<")
                append("$targetDisplay ")
                append(if (diceResult.success) "✅ 成功" else "❌ 失败")
                if (diceResult.critical) append(" 🔥 暴击！")
                diceResult.damage?.let { append(" | 伤害：$it") }
                hpChangeInfo?.let { append(it) }
            }
            // Added before the narration so the roll appears first.
            messages.add(createNarrationMessage(dollId, diceResultMsg, MessageSubtype.DICE_ROLL))
            
            // Parse and display AI response
            val contentForParser = narrativeResponse.metadataJson ?: narrativeResponse.content
            // metadataJson is parsed in preference to content. Any result other than Narration
            // falls back to the raw reply, which is dropped if its content is blank.
            when (val parseResult = NarrativeMessageParser.parse(contentForParser)) {
                is NarrativeMessageParser.ParseResult.Narration -> {
                    messages.addAll(displayNarration(parseResult.message, dollId))
                }
                else -> {
                    if (narrativeResponse.content.isNotBlank()) {
                        messages.add(narrativeResponse)
                    }
                }
            }
            
        } catch (e: Exception) {
            android.util.Log.e(TAG, "获取骰子AI回复失败", e)
            
            // Even on failure, apply damage and show dice result
            val targetDisplay = if (diceRequest?.checkType == "attack" || diceRequest?.checkType == "spell_attack") {
                diceRequest?.targetAc ?: 10
            } else if ((diceRequest?.dc ?: 0) > 0) {
                diceRequest!!.dc
            } else {
                10
            }
            
            val hpChangeInfo = if (diceResult.success && diceResult.damage != null && (diceResult.damage ?: 0) > 0) {
                val damage = diceResult.damage ?: 0
                val targetName = diceRequest?.target?.takeIf { it.isNotBlank() }
                if (targetName != null) {
                    val storyId = _currentStory.value?.id
                    val characters = if (storyId != null) characterRepository.getCharactersByStory(storyId) else emptyList()
                    val targetChar = characters.find { it.name == targetName }
                    if (targetChar != null) {
                        val currentHp = targetChar.currentHp
                        val newHp = (currentHp - damage).coerceIn(0, targetChar.maxHp)
                        val updatedChar = targetChar.copy(currentHp = newHp)
                        characterRepository.updateCharacter(updatedChar)
                        " (剩余生命: $newHp/${targetChar.maxHp})"
                    } else null
                } else null
            } else null
            
            val diceResultMsg = buildString {
                append("🎯 骰点结果：${diceResult.total}")
                append(if (diceResult.success) ">=" else "<")
                append("$targetDisplay ")
                append(if (diceResult.success) "✅ 成功" else "❌ 失败")
                if (diceResult.critical) append(" 🔥 暴击！")
                diceResult.damage?.let { append(" | 伤害：$it") }
                hpChangeInfo?.let { append(it) }
            }
            messages.add(createNarrationMessage(dollId, diceResultMsg, MessageSubtype.DICE_ROLL))
            
            messages.add(createNarrationMessage(dollId, "⚠️ AI响应超时，请稍后重试。", MessageSubtype.SYSTEM_INFO))
        }
        
        return messages
    }

}
