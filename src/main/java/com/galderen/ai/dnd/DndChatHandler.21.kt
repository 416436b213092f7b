package com.galderen.ai.dnd

import android.util.Log
import com.galderen.ai.data.local.entity.ActiveEffect
import com.galderen.ai.data.local.entity.DndCharacter
import com.galderen.ai.data.local.entity.DndStory
import com.galderen.ai.data.local.entity.Message
import com.galderen.ai.data.local.entity.MessageSubtype
import com.galderen.ai.data.repository.DndCharacterRepository
import com.galderen.ai.dnd.narrative.AiDiceValidator
import com.galderen.ai.dnd.narrative.ItemChange
import com.galderen.ai.dnd.narrative.NarrationMessage
import com.galderen.ai.dnd.narrative.NpcAvatarService
import com.galderen.ai.dnd.narrative.NpcStateDelta
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow

@Singleton
class DndChatHandler @Inject constructor(
    private val characterRepository: DndCharacterRepository,
    private val npcAvatarService: NpcAvatarService
) {
    companion object {
        private const val TAG = "DndChatHandler"
    }

    private val _currentStory = MutableStateFlow<DndStory?>(null)

    private val _dollCharacter = MutableStateFlow<DndCharacter?>(null)



    private val _playerCharacter = MutableStateFlow<DndCharacter?>(null)

    private val _dollCharacterName = MutableStateFlow<String?>(null)

    /**
     * Messages come out in a fixed order: scene text, dialogue, validated dice, state changes,
     * item hints, rewards, then effects.
     */
    private suspend fun displayNarration(narration: NarrationMessage, dollId: String): List<Message> {
        val messages = mutableListOf<Message>()
        
        // ==================== 物品标注处理 ====================
        // 收集所有物品标注，统一处理
        val actionValid = narration.actionValid
        val itemAnnotations = narration.itemAnnotations
        val pendingItemChanges = mutableListOf<ItemChange>()
        val itemChangeHints = mutableListOf<String>()
        
        // 先按 actionValid 判定决定是否处理物品变动
        if (!actionValid) {
            Log.w(TAG, "AI判定玩家动作不合理，跳过物品变动")
        } else {
            for (annotation in itemAnnotations) {
                when (annotation.action) {
                    "add" -> {
                        pendingItemChanges.add(ItemChange.Add(annotation.name, annotation.quantity))
                        // The suffix appears only above one, e.g. quantity 3 shows " x3" and
                        // quantity 1 shows nothing.
                        val qty = if (annotation.quantity > 1) " x${annotation.quantity}" else ""
                        itemChangeHints.add("📦 获得：${annotation.name}$qty")
                    }
                    "remove" -> {
                        pendingItemChanges.add(ItemChange.Remove(annotation.name, annotation.quantity))
                        val qty = if (annotation.quantity > 1) " x${annotation.quantity}" else ""
                        itemChangeHints.add("🔥 失去：${annotation.name}$qty")
                    }
                    else -> Log.w(TAG, "未知的itemAnnotation action: ${annotation.action}")
                }
            }
        }

        
        // 叙述文本
        if (narration.content.isNotBlank()) {
            messages.add(
                createNarrationMessage(
                    dollId = dollId,
                    content = narration.content,
                    subtype = MessageSubtype.SCENE_DESCRIPTION
                )
            )
        }
        
        // NPC对话
        val playerName = _playerCharacter.value?.name ?: ""
        val dollName = _dollCharacterName.value
        for (dialogue in narration.dialogues) {
            // The player check comes first, so a speaker matching both names is hidden. With no
            // player the name is "", and a speaker named "" is hidden too.
            if (dialogue.speaker == playerName) {
                // 玩家自身的台词不显示
            } else if (dialogue.speaker == dollName) {
                messages.add(
                    createDollDialogueMessage(
                        dollId = dollId,
                        content = dialogue.content
                    )
                )
            } else {
                // NPC场景键：目前使用 speaker 名字作为该场景内该 NPC 的外观键
                val scopedKey = dialogue.speaker
                
                // 确保 NPC 外观
                npcAvatarService.getOrAssignAvatar(
                    scopedKey = scopedKey,
                    description = dialogue.npcDescription,
                    race = dialogue.race
                )
                messages.add(
                    createDialogueMessage(
                        dollId = dollId,
                        speaker = dialogue.speaker,
                        content = dialogue.content,
                        faction = dialogue.faction,
                        title = dialogue.title
                    )
                )
            }
        }
        
        // ==================== AI 推荐骰子验证 ====================
        for (roll in narration.aiDice) {
            val validation = AiDiceValidator.validate(roll, null)
            val resultText = formatAiDiceResult(roll)
            // 只展示验证通过的推荐
            when (validation.level) {
                AiDiceValidator.ValidationLevel.INVALID -> {
                    Log.w(TAG, "aiDice验证失败: ${validation.message}")
                }
                AiDiceValidator.ValidationLevel.WARNING -> {
                    Log.w(TAG, "aiDice验证警告: ${validation.message}")
                }
                AiDiceValidator.ValidationLevel.VALID -> {
                    if (resultText.isNotEmpty()) {
                        messages.add(
                            createNarrationMessage(
                                dollId = dollId,
                                content = resultText,
                                subtype = MessageSubtype.ACTION_RESULT
                            )
                        )
                    }
                }
            }
        }
        
        // ==================== delta 机制 ====================
        // narration 自带的 delta 优先；没有 delta 时根据 CombatTextExtractor 从叙述文本提取 NPC HP 变动
        val hasDeltaFromTool = narration.delta.isEmpty() == false
        if (!hasDeltaFromTool && narration.content.isNotBlank()) {
            val participantNames = buildActorNameList()
            if (participantNames.isNotEmpty()) {
                val combatDeltas = CombatTextExtractor.extractDeltas(
                    narration.content, participantNames
                )
                if (combatDeltas.isNotEmpty()) {
                    // 将提取的 HP 变动组装为 delta
                    val enrichedDelta = mutableMapOf<String, NpcStateDelta>()
                    for (d in combatDeltas) {
                        if (d.hpChange != 0) {
                            // Zero HP changes are dropped. If one actor appears several times, the
                            // last entry overwrites the earlier ones.
                            enrichedDelta[d.actorName] = NpcStateDelta(hpChange = d.hpChange)
                        }
                    }
                    if (enrichedDelta.isNotEmpty()) {
                        val stateMessages = applyDelta(enrichedDelta)
                        for (msg in stateMessages) {
                            if (msg.isNotBlank()) {
                                messages.add(
                                    createNarrationMessage(
                                        dollId = dollId,
                                        content = msg,
                                        subtype = MessageSubtype.SYSTEM_INFO
                                    )
                                )
                            }
                        }
                    }
                }
            }
        } else if (hasDeltaFromTool) {
            // narration 自带的 delta
            val stateMessages = applyDelta(narration.delta)
            for (msg in stateMessages) {
                if (msg.isNotBlank()) {
                    messages.add(
                        createNarrationMessage(
                            dollId = dollId,
                            content = msg,
                            subtype = MessageSubtype.SYSTEM_INFO
                        )
                    )
                }
            }
        }
        
        // ==================== 奖励处理（经验值、金币、物品） ====================
        val rewardPlayer = _playerCharacter.value ?: return messages
        var updatedPlayer = migrateGoldFromCoinPurse(rewardPlayer)
        // Only a different instance counts as a change, so the migration step triggers a save only
        // when it returns a new object.
        var hasRewardChange = updatedPlayer !== rewardPlayer

        // ==================== 物品标注批量处理 ====================
        if (pendingItemChanges.isNotEmpty()) {
            for (change in pendingItemChanges) {
                when (change) {
                    is ItemChange.Add -> {
                        updatedPlayer = addItemToInventory(updatedPlayer, change.name, change.quantity)
                    }
                    is ItemChange.Remove -> {
                        updatedPlayer = removeItemFromInventory(updatedPlayer, change.name, change.quantity)
                        // Removing an item also takes it out of any equipment slot with the same
                        // name.
                        updatedPlayer = unequipItemFromSlots(updatedPlayer, change.name)
                    }
                    is ItemChange.AddCoin -> {
                        val coinName = getCoinDisplayName(change.type)
                        updatedPlayer = addItemToInventory(updatedPlayer, coinName, change.amount)
                        // 跟踪 narrative gold
                        if (change.type == "gp") {
                            // Only "gp" coins are added to this running total. Other coin types
                            // change inventory only.
                            narrativeGoldGained += change.amount
                        }
                    }
                    is ItemChange.RemoveCoin -> {
                        val coinName = getCoinDisplayName(change.type)
                        updatedPlayer = removeItemFromInventory(updatedPlayer, coinName, change.amount)
                    }
                    else -> continue
                }
                // Reached for every handled change. The `else` branch continues before it, so
                // unmatched changes leave the flag as it was.
                hasRewardChange = true
            }
        }
        
        // 物品变动提示消息
        for (hint in itemChangeHints) {
            messages.add(
                createNarrationMessage(
                    dollId = dollId,
                    content = hint,
                    subtype = MessageSubtype.SYSTEM_INFO
                )
            )
        }
        
        // 处理奖励
        val rewards = narration.rewards
        if (rewards != null) {
            if (rewards.xp > 0) {
                updatedPlayer = updatedPlayer.copy(xp = updatedPlayer.xp + rewards.xp)
                messages.add(createNarrationMessage(dollId, "[XP] 获得 ${rewards.xp} 经验值 (总计: ${updatedPlayer.xp})", MessageSubtype.SYSTEM_INFO))
                // XP 升级检查（玩家）：取 1..20 中经验已达到的最高等级
                if (updatedPlayer.xp >= rewardPlayer.xpForLevel(updatedPlayer.level + 1)) {
                    // This takes the highest level in 1..20 whose threshold is met, so one large
                    // award can skip several levels. The check above only gates whether to search.
                    val newLevel = (1..20).lastOrNull { updatedPlayer.xp >= rewardPlayer.xpForLevel(it) } ?: updatedPlayer.level
                    if (newLevel > updatedPlayer.level) {
                        updatedPlayer = updatedPlayer.recalculateMpSp(newLevel)
                        messages.add(createNarrationMessage(dollId, "⭐ 升级！你现在是 $newLevel 级了！", MessageSubtype.SYSTEM_INFO))
                    }
                }
                // XP 升级检查（搭档）
                val dollChar = _dollCharacter.value
                if (dollChar != null) {
                    // The partner receives the same XP and is saved right away, separately from
                    // the player save at the end.
                    var updatedDoll = dollChar.copy(xp = dollChar.xp + rewards.xp)
                    if (updatedDoll.xp >= dollChar.xpForLevel(dollChar.level + 1)) {
                        val dollNewLevel = (1..20).lastOrNull { updatedDoll.xp >= dollChar.xpForLevel(it) } ?: dollChar.level
                        if (dollNewLevel > dollChar.level) {
                            updatedDoll = updatedDoll.recalculateMpSp(dollNewLevel)
                            messages.add(createNarrationMessage(dollId, "🌟 ${dollChar.name} 升级到了 $dollNewLevel 级！", MessageSubtype.SYSTEM_INFO))
                        }
                    }
                    if (updatedDoll !== dollChar) {
                        _dollCharacter.value = updatedDoll
                        characterRepository.updateCharacter(updatedDoll)
                    }
                }
                hasRewardChange = true
            }
            if (rewards.gold > 0) {
                // Gold rewards go straight into the "金币" item and are not added to
                // narrativeGoldGained, unlike the "gp" coin path above.
                updatedPlayer = addItemToInventory(updatedPlayer, "金币", rewards.gold)
                messages.add(createNarrationMessage(dollId, "💰 获得 ${rewards.gold} 金币", MessageSubtype.SYSTEM_INFO))
                hasRewardChange = true
            }
            for (item in rewards.items) {
                updatedPlayer = addItemToInventory(updatedPlayer, item)
                messages.add(createNarrationMessage(dollId, "📦 获得物品：$item", MessageSubtype.SYSTEM_INFO))
                hasRewardChange = true
            }
        }
        
        // ==================== 环法术位消耗（敌人使用法术等） ====================
        for (consumed in narration.consumedItems) {
            // 环法术位消耗格式，如 "1环法术位","2环法术位"
            val spellMatch = Regex("(\\d+)环法术位").find(consumed)
            if (spellMatch != null) {
                // For example, "3环法术位" consumes a level-3 slot. A level that fails to parse
                // becomes 0 and is ignored.
                val level = spellMatch.groupValues[1].toIntOrNull() ?: 0
                if (level > 0) {
                    val beforeSlot = updatedPlayer
                    updatedPlayer = tryConsumeSpellSlot(updatedPlayer, level)
                    // Only a new instance marks a change, so a slot that could not be consumed
                    // does not force a save.
                    if (updatedPlayer !== beforeSlot) {
                        hasRewardChange = true
                    }
                }
            } else {
                // 尝试作为金币/物品移除处理
                // 跳过工具调用 JSON 字符串（不应作为物品移除）
                if (consumed.trimStart().startsWith("{")) {
                    // 工具调用JSON，跳过
                } else {
                // 兼容格式："9金币","3gp","5金币","金币"
                val goldMatch = Regex("(\\d+)?\\s*(金币|gp|GP)").find(consumed)
                if (goldMatch != null) {
                    // "9金币" removes 9, "3gp" removes 3, and a bare "金币" removes 1. The match can
                    // occur anywhere in the text, and only "gp" or "GP" are accepted as the Latin
                    // form.
                    val amount = goldMatch.groupValues[1].toIntOrNull() ?: 1
                    updatedPlayer = removeItemFromInventory(updatedPlayer, "金币", amount)
                } else {
                    // 普通物品移除（如"神秘蘑菇"）
                    updatedPlayer = removeItemFromInventory(updatedPlayer, consumed)
                    updatedPlayer = unequipItemFromSlots(updatedPlayer, consumed)
                }
                // Set whenever a removal is attempted, even if the item was not in the inventory.
                hasRewardChange = true
                }
            }
        }
        
        // ==================== Active Effect 过期清理 ====================
        // 每次AI响应后清理过期效果
        updatedPlayer = updatedPlayer.clearExpiredEffects()
        // The comparison is against the original player's effects, so any removal of expired
        // effects leads to a save.
        if (updatedPlayer.activeEffectsJson != rewardPlayer.activeEffectsJson) {
            hasRewardChange = true
        }
        
        // ==================== Active Effect 增删（LLM标注） ====================
        // AI在响应中可标注效果的获得或消失
        for (effectAnnotation in narration.activeEffects) {
            // Actions other than "add" and "remove" are ignored.
            when (effectAnnotation.action) {
                "add" -> {
                    // 计算过期时间：优先按 durationRounds，其次按 durationMinutes，都没有则为永久效果
                    val expiryMs = when {
                        // Rounds take precedence over minutes. An expiry of 0 means the effect is
                        // permanent and gets no duration text.
                        effectAnnotation.durationRounds != null -> ActiveEffect.fromRounds(effectAnnotation.durationRounds)
                        effectAnnotation.durationMinutes != null -> ActiveEffect.minutes(effectAnnotation.durationMinutes)
                        else -> 0L  // 永久效果
                    }
                    
                    val newEffect = ActiveEffect(
                        id = "${effectAnnotation.source}:${effectAnnotation.effectId}:${System.currentTimeMillis()}",
                        effectId = effectAnnotation.effectId,
                        name = effectAnnotation.name,
                        descriptionTemplate = effectAnnotation.description,
                        source = effectAnnotation.source,
                        casterName = effectAnnotation.casterName,
                        modifierType = effectAnnotation.modifierType,
                        modifierKey = effectAnnotation.modifierKey,
                        modifierValue = effectAnnotation.modifierValue,
                        grantedAtMs = System.currentTimeMillis(),
                        expiresAtMs = expiryMs,
                        expiresOnLongRest = effectAnnotation.expiresOnLongRest
                    )
                    
                    // 根据 target 分发效果到玩家或 NPC
                    if (effectAnnotation.target == "player" || effectAnnotation.target.isEmpty()) {
                        updatedPlayer = updatedPlayer.addEffect(newEffect)
                        val durationDesc = if (expiryMs > 0) "（${newEffect.getRemainingTimeDescription()}）" else ""
                        messages.add(
                            createNarrationMessage(
                                dollId = dollId,
                                content = "✨ 获得效果：${newEffect.name} ${if (newEffect.modifierValue >= 0) "+" else ""}${newEffect.modifierValue} $durationDesc",
                                subtype = MessageSubtype.SYSTEM_INFO
                            )
                        )
                        hasRewardChange = true
                    } else {
                        // 效果应用到 NPC（按名称查找）
                        val scopeKey = _currentStory.value?.id ?: ""
                        val targetNpc = characterRepository.getCharacterByName(scopeKey, effectAnnotation.target)
                        // An unknown NPC name is ignored silently. NPC effect changes are saved
                        // one per annotation and produce no message.
                        if (targetNpc != null) {
                            val updatedNpc = targetNpc.addEffect(newEffect)
                            characterRepository.updateCharacter(updatedNpc)
                        }
                    }
                }
                "remove" -> {
                    // 根据 target 分发效果移除
                    if (effectAnnotation.target == "player" || effectAnnotation.target.isEmpty()) {
                        // The removal message is shown even if the player did not have this
                        // effect.
                        updatedPlayer = updatedPlayer.removeEffect(effectAnnotation.effectId)
                        messages.add(
                            createNarrationMessage(
                                dollId = dollId,
                                content = "❌ 效果消失：${effectAnnotation.name}",
                                subtype = MessageSubtype.SYSTEM_INFO
                            )
                        )
                        hasRewardChange = true
                    } else {
                        val scopeKey = _currentStory.value?.id ?: ""
                        val targetNpc = characterRepository.getCharacterByName(scopeKey, effectAnnotation.target)
                        if (targetNpc != null) {
                            val updatedNpc = targetNpc.removeEffect(effectAnnotation.effectId)
                            characterRepository.updateCharacter(updatedNpc)
                        }
                    }
                }
            }
        }
        
        if (hasRewardChange) {
            // 确保更新操作能够触发UI自动刷新
            updatedPlayer = updatedPlayer.copy(updatedAt = System.currentTimeMillis())
            // In-memory state is updated before the repository write, so observers see the new
            // player even while the save is pending.
            _playerCharacter.value = updatedPlayer
            characterRepository.updateCharacter(updatedPlayer)
        }
        
        return messages
    }

    /** narrative 叙事过程中获取的 GP 累计。*/
    private var narrativeGoldGained: Int = 0

}
