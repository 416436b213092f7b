package com.galderen.ai.dnd

import com.google.gson.Gson
import com.galderen.ai.data.local.entity.CooldownEntry
import com.galderen.ai.data.local.entity.DndCharacter
import com.galderen.ai.data.local.entity.DndStory
import com.galderen.ai.data.repository.DndCharacterRepository
import com.galderen.ai.data.repository.DndStoryRepository
import com.galderen.ai.dnd.data.StorySeed
import com.galderen.ai.dnd.goal.GoalSystem
import com.galderen.ai.dnd.narrative.DiceRequestMessage
import com.galderen.ai.dnd.narrative.DiceResultMessage
import com.galderen.ai.doll.positioning.DollPositioningService
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

@Singleton
class DndChatHandler @Inject constructor(
    private val storyRepository: DndStoryRepository,
    private val characterRepository: DndCharacterRepository,
    private val positioningService: DollPositioningService,
    private val goalSystem: GoalSystem,
) {
    private val _isDndMode = MutableStateFlow(false)
    private val _currentStory = MutableStateFlow<DndStory?>(null)
    private val _playerCharacter = MutableStateFlow<DndCharacter?>(null)
    private val _creationStep = MutableStateFlow<CharacterCreationStep?>(null)
    private val _activeDollId = MutableStateFlow<String?>(null)
    private val _dollCharacterName = MutableStateFlow<String>("")
    private var currentDollId: String = ""
    private val gson = Gson()

    private val creationState = CharacterCreationState()

    private var pendingDiceDollId: String? = null
    private var pendingDiceRequest: DiceRequestMessage? = null
    private var pendingDiceResult: DiceResultMessage? = null

    /**
     * 退出 DND 模式
     */
    suspend fun exitDndMode(): StorySummary? {
        // The summary must be built first, because it reads the current story and player
        // character, which are cleared below.
        val summary = generateStorySummary()

        // 停用故事
        _currentStory.value?.let { storyRepository.deactivateStory(it.id) }

        _isDndMode.value = false
        _activeDollId.value = null
        _playerCharacter.value = null
        _creationStep.value = null
        _dollCharacterName.value = ""
        resetCreationState()
        goalSystem.clearStoryGoals()
        // Positioning is only told to exit when a doll was recorded. Clearing the id makes a
        // repeated exit skip this call.
        if (currentDollId.isNotEmpty()) {
            positioningService.exitDndMode(currentDollId)
            currentDollId = ""
        }
        _currentStory.value = null
        pendingDiceRequest = null
        pendingDiceResult = null
        pendingDiceDollId = null
        return summary
    }

    private fun generateStorySummary(): StorySummary? {
        // There is no summary unless both a story and a player character are active.
        val story = _currentStory.value ?: return null
        val character = _playerCharacter.value ?: return null

        val chapter = try {
            JSONObject(story.storyArcJson ?: "{}").optString("mainArc", "进行中的冒险")
        } catch (_: Exception) { "进行中的冒险" }

        val duration = formatStoryDuration(story.createdAt)
        val keyEvents = extractKeyEvents(story)
        val location = try {
            JSONObject(story.storyState).optString("playerLocation", "未知地点")
        } catch (_: Exception) { "未知地点" }

        return StorySummary(
            storyTitle = story.title,
            characterName = character.name,
            characterClass = character.characterClass,
            level = character.level,
            chapter = chapter,
            keyEvents = keyEvents,
            location = location,
            duration = duration,
        )
    }

    private fun formatStoryDuration(createdAt: Long): String {
        // Hours are floored. For example, 90 minutes reads as 1 hour, and 47 hours reads as "1天".
        val hours = (System.currentTimeMillis() - createdAt) / 3_600_000
        return when {
            hours < 1 -> "不到1小时"
            hours < 24 -> "${hours}小时"
            else -> "${hours / 24}天"
        }
    }

    private fun extractKeyEvents(story: DndStory): List<String> {
        val events = mutableListOf<String>()
        _playerCharacter.value?.let { events.add("创建了${it.name}（${it.characterClass}）") }
        try {
            val json = JSONObject(story.storyArcJson ?: "{}")
            // optString returns "" for a missing key, so takeIf drops it and no chapter event is
            // added.
            val chapter = json.optString("currentChapter")?.takeIf { it.isNotBlank() }
            chapter?.let { events.add("当前章节：$it") }
        } catch (_: Exception) {}
        return events
    }

    fun setStorySeeds(seeds: List<StorySeed>) {
        // This replaces the previous seeds rather than appending to them.
        creationState.storySeeds.clear()
        creationState.storySeeds.addAll(seeds)
    }

    /**
     * 冷却重置
     */
    private fun resetCooldowns(character: DndCharacter, restType: String): DndCharacter {
        // With no cooldown JSON, or if parsing fails, the character is returned unchanged rather
        // than losing the rest's other effects.
        val cdJson = character.cooldownsJson ?: return character
        return try {
            val gson = com.google.gson.Gson()
            val type = object : com.google.gson.reflect.TypeToken<List<CooldownEntry>>() {}.type
            val cooldowns = gson.fromJson<List<CooldownEntry>>(cdJson, type)
            val updated = cooldowns.map { cd ->
                when {
                    // A long rest clears every cooldown. A short rest clears only entries whose
                    // resetOn is "short_rest". Any other restType leaves entries as they are.
                    restType == "long_rest" -> cd.copy(remaining = 0)
                    restType == "short_rest" && cd.resetOn == "short_rest" -> cd.copy(remaining = 0)
                    else -> cd
                }
            }
            character.copy(cooldownsJson = gson.toJson(updated))
        } catch (_: Exception) { character }
    }

    /**
     * 短休：1骰恢复HP + 法力%50 + 体力%50
     */
    suspend fun performShortRest(): String {
        val character = _playerCharacter.value ?: return "没有可休息的角色"
        val parts = mutableListOf<String>()

        // HP: 1骰(d6) + CON修正
        val hitDie = (1..6).random()
        // Integer division truncates toward zero. For example, constitution 14 gives +2, 9 gives 0
        // rather than -1, and 7 gives -1.
        val conMod = (character.constitution - 10) / 2
        val heal = hitDie + conMod
        val before = character.currentHp
        // Healing is capped at maxHp, so actualHeal is the real gain and may be less than the
        // roll.
        var updated = character.copy(currentHp = minOf(character.currentHp + heal, character.maxHp))
        val actualHeal = updated.currentHp - before
        if (actualHeal > 0) parts.add("恢复 $actualHeal 点血量")

        // Warlock pact magic: full recovery; others: half
        val mpRecover = if (character.characterClass.equals("warlock", ignoreCase = true)) character.mpMax
                        else (character.mpMax + 1) / 2
        val mpBefore = updated.mpCurrent
        updated = updated.copy(mpCurrent = minOf(updated.mpCurrent + mpRecover, updated.mpMax))
        val mpActual = updated.mpCurrent - mpBefore
        if (mpActual > 0) parts.add("恢复 $mpActual 魔力")

        // SP: 50%
        val spRecover = (character.spMax + 1) / 2
        val spBefore = updated.spCurrent
        updated = updated.copy(spCurrent = minOf(updated.spCurrent + spRecover, updated.spMax))
        val spActual = updated.spCurrent - spBefore
        if (spActual > 0) parts.add("恢复 $spActual 体力")

        updated = resetCooldowns(updated, "short_rest")
        // In-memory state is updated before persistence, so observers see the change even while
        // the write is pending.
        _playerCharacter.value = updated
        characterRepository.updateCharacter(updated)
        // When nothing was recovered, parts is empty and only the heading is returned.
        return "☕ 短休完成：${parts.joinToString("，")}"
    }

    /**
     * 长休：全恢复
     */
    suspend fun performLongRest(): String {
        val character = _playerCharacter.value ?: return "没有可休息的角色"
        val parts = mutableListOf<String>()

        val hpBefore = character.currentHp
        // A long rest restores HP, MP and SP fully. Each gain is listed only if it is positive.
        var updated = character.copy(currentHp = character.maxHp)
        val hpActual = updated.currentHp - hpBefore
        if (hpActual > 0) parts.add("恢复 $hpActual 点血量")

        val mpBefore = updated.mpCurrent
        updated = updated.copy(mpCurrent = updated.mpMax)
        val mpActual = updated.mpCurrent - mpBefore
        if (mpActual > 0) parts.add("恢复 $mpActual 魔力")

        val spBefore = updated.spCurrent
        updated = updated.copy(spCurrent = updated.spMax)
        val spActual = updated.spCurrent - spBefore
        if (spActual > 0) parts.add("恢复 $spActual 体力")

        updated = resetCooldowns(updated, "long_rest")
        _playerCharacter.value = updated
        characterRepository.updateCharacter(updated)
        return "🌙 长休完成：${parts.joinToString("，")}"
    }

}
