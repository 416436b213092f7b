package com.galderen.ai.dnd.narrative

/**
 * AI 叙述消息。
 *
 * - content: 主叙述文本
 * - dialogues: 结构化对话条目
 * - aiDice: AI 掷骰记录
 * - delta: 按 NPC 划分的状态变更
 * - rewards: 奖励变更
 * - discoveries: 新发现
 * - consumedItems: 被消耗的物品名
 * - activeEffects: 生效的效果
 * - actionValid: 玩家行动是否有效
 * - itemAnnotations: 物品标记
 */
data class NarrationMessage(
    val type: String = "narration",
    val content: String,
    val dialogues: List<DialogueEntry> = emptyList(),
    val aiDice: List<AiDiceRoll> = emptyList(),
    val delta: Map<String, NpcStateDelta> = emptyMap(),
    val rewards: Rewards? = null,
    val discoveries: List<String> = emptyList(),
    val consumedItems: List<String> = emptyList(),
    val activeEffects: List<ActiveEffectEntry> = emptyList(),
    val actionValid: Boolean = true,
    val itemAnnotations: List<ItemAnnotation> = emptyList(),
)
