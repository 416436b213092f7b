package com.galderen.ai.dnd

import com.galderen.ai.data.local.entity.DndCharacter
import com.galderen.ai.data.local.entity.DndStory
import com.galderen.ai.data.repository.DndCharacterRepository
import com.galderen.ai.dnd.narrative.NpcStateDelta
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow

@Singleton
class DndChatHandler @Inject constructor(
    private val characterRepository: DndCharacterRepository
) {
    private val _currentStory = MutableStateFlow<DndStory?>(null)
    private val _playerCharacter = MutableStateFlow<DndCharacter?>(null)

    /**
     * Applies the HP/MP/SP changes in [delta] to the player and to the characters of the current story,
     * saves them, and returns messages describing the changes. Unknown characters are created with
     * estimated stats.
     */
    private suspend fun applyDelta(delta: Map<String, NpcStateDelta>): List<String> {
        val messages = mutableListOf<String>()
        val player = _playerCharacter.value
        val storyId = _currentStory.value?.id
        // NPCs are loaded once, before the loop. Characters created below are not added to this
        // list.
        val existingNpcs = storyId?.let { characterRepository.getCharactersByStory(it) } ?: emptyList()

        for ((name, npcDelta) in delta) {
            when {
                name == "player" && player != null -> {
                    // Each change builds on the previous one so that earlier changes are not overwritten
                    var current: DndCharacter = player
                    npcDelta.hp?.let { hpChange ->
                        val newHp = (player.currentHp + hpChange).coerceIn(0, player.maxHp)
                        val updatedPlayer = current.copy(currentHp = newHp)
                        current = updatedPlayer
                        _playerCharacter.value = updatedPlayer
                        // Each stat that changes is saved and emitted on its own, so one delta can
                        // cause up to three writes.
                        characterRepository.updateCharacter(updatedPlayer)
                        // A change of zero still saves the character but adds no message.
                        if (hpChange < 0) {
                            messages.add("❤️ 你受到 ${-hpChange} 点伤害 (生命: $newHp/${player.maxHp})")
                        } else if (hpChange > 0) {
                            messages.add("💚 你恢复 $hpChange 点血量 (血量: $newHp/${player.maxHp})")
                        }
                        // This is checked after every HP change, so a character already at 0 who
                        // takes more damage gets this message again.
                        if (newHp <= 0) {
                            messages.add("💀 你的血量归零！")
                        }
                    }
                    npcDelta.mp?.let { mpChange ->
                        val newMp = (player.mpCurrent + mpChange).coerceIn(0, player.mpMax)
                        val updatedPlayer = current.copy(mpCurrent = newMp)
                        current = updatedPlayer
                        _playerCharacter.value = updatedPlayer
                        characterRepository.updateCharacter(updatedPlayer)
                        if (mpChange < 0) {
                            messages.add("🔮 魔力消耗 ${-mpChange} 点 (MP: $newMp/${player.mpMax})")
                        } else if (mpChange > 0) {
                            messages.add("✨ 魔力恢复 $mpChange 点 (MP: $newMp/${player.mpMax})")
                        }
                    }
                    npcDelta.sp?.let { spChange ->
                        val newSp = (player.spCurrent + spChange).coerceIn(0, player.spMax)
                        val updatedPlayer = current.copy(spCurrent = newSp)
                        current = updatedPlayer
                        _playerCharacter.value = updatedPlayer
                        characterRepository.updateCharacter(updatedPlayer)
                        if (spChange < 0) {
                            messages.add("⚔️ 体力消耗 ${-spChange} 点 (SP: $newSp/${player.spMax})")
                        } else if (spChange > 0) {
                            messages.add("💪 体力恢复 $spChange 点 (SP: $newSp/${player.spMax})")
                        }
                    }
                }
                else -> {
                    // Non-player entries only apply HP. Their mp and sp values are ignored.
                    npcDelta.hp?.let { hpChange ->
                        val existingChar = existingNpcs.firstOrNull { it.name == name }
                        if (existingChar != null) {
                            val newHp = (existingChar.currentHp + hpChange).coerceIn(0, existingChar.maxHp)
                            val updatedChar = existingChar.copy(currentHp = newHp)
                            characterRepository.updateCharacter(updatedChar)
                            if (hpChange < 0) {
                                messages.add("⚔️ $name 受到 ${-hpChange} 点伤害 (剩余生命: $newHp/${existingChar.maxHp})")
                            } else if (hpChange > 0) {
                                messages.add("💚 $name 恢复 $hpChange 点血量 (血量: $newHp/${existingChar.maxHp})")
                            }
                            if (newHp <= 0) {
                                messages.add("💀 $name 的血量归零！")
                            }
                        } else if (storyId != null) {
                            val (estimatedMaxHp, estimatedLevel, estimatedConstitution) = estimateMonsterHp(name, hpChange)
                            // A new NPC is assumed to start at full health. For example, an
                            // estimated max of 30 and a change of -8 gives 22/30, and any healing
                            // leaves it at max.
                            val newHp = (estimatedMaxHp + hpChange).coerceIn(0, estimatedMaxHp)
                            val newNpc = createGenericNpcCharacter(
                                storyId = storyId,
                                name = name,
                                maxHp = estimatedMaxHp,
                                currentHp = newHp,
                                level = estimatedLevel,
                                constitution = estimatedConstitution
                            )
                            characterRepository.createCharacter(newNpc)
                            if (hpChange < 0) {
                                messages.add("⚔️ $name 受到 ${-hpChange} 点伤害 (血量: $newHp/$estimatedMaxHp)")
                            } else if (hpChange > 0) {
                                messages.add("💚 $name 恢复 $hpChange 点血量 (血量: $newHp/$estimatedMaxHp)")
                            }
                            if (newHp <= 0) {
                                messages.add("💀 $name 的血量归零！")
                            }
                        }
                    }
                }
            }
        }
        return messages
    }

}
