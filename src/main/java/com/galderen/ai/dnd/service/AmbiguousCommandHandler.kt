/*
 * Decides whether a short player command is too vague to act on and, if so, returns a follow-up
 * question, a command type and optional suggestions. checkAmbiguity tests the attack rule, then
 * the spell rule, then the move rule, and returns on the first match. A short trimmed input is
 * what marks a command as ambiguous. Spell suggestions come from the character's spellcasting
 * JSON, which the private helpers parse while swallowing any errors.
 */
package com.galderen.ai.dnd.service

import com.galderen.ai.data.local.entity.DndCharacter
import org.json.JSONObject

object AmbiguousCommandHandler {

    /**
     * When isAmbiguous is false, the other fields keep their defaults.
     */
    data class AmbiguityResult(
        val isAmbiguous: Boolean,
        val followUpQuestion: String? = null,
        val suggestions: List<String> = emptyList(),
        val commandType: String? = null
    )

    private val attackKeywords = setOf("攻击", "打", "砍", "刺", "射击", "射箭")
    private val spellKeywords = setOf("施法", "法术", "魔法", "施放")
    private val moveKeywords = setOf("移动", "走", "跑", "靠近", "远离", "过去")
    private val itemKeywords = setOf("使用", "用", "喝", "吃", "拿出")

    fun checkAmbiguity(
        input: String,
        character: DndCharacter?
    ): AmbiguityResult {
        val normalized = input.trim()

        // Check attack ambiguity
        if (normalized.contains("攻击") && normalized.length <= 4) {
            // Pure "攻击" or "攻击敌人" - need target disambiguation
            if (character != null) {
                val nearby = getNearbyEnemyNames(character)
                if (nearby.isNotEmpty()) {
                    return AmbiguityResult(
                        isAmbiguous = true,
                        followUpQuestion = "你想攻击哪个目标？",
                        suggestions = nearby,
                        commandType = "attack"
                    )
                }
            }
            // Reached when there is no character or no nearby names, so the question is asked
            // without suggestions.
            return AmbiguityResult(
                isAmbiguous = true,
                followUpQuestion = "你想攻击哪个目标？",
                commandType = "attack"
            )
        }

        // Check spell ambiguity
        if (spellKeywords.any { normalized.contains(it) }) {
            // Longer spell commands, or a null character, skip this branch and go on to the move
            // check; suggestions may be empty when no spells parse.
            if (normalized.length <= 5 && character != null) {
                val spells = getAvailableSpellNames(character)
                return AmbiguityResult(
                    isAmbiguous = true,
                    followUpQuestion = "你想施放哪个法术？",
                    suggestions = spells,
                    commandType = "spell"
                )
            }
        }

        // Check move ambiguity
        if (moveKeywords.any { normalized.contains(it) }) {
            if (normalized.length <= 4) {
                return AmbiguityResult(
                    isAmbiguous = true,
                    followUpQuestion = "你想向哪个方向移动？移动到哪里？",
                    commandType = "move"
                )
            }
        }

        return AmbiguityResult(isAmbiguous = false)
    }

    private fun getNearbyEnemyNames(character: DndCharacter): List<String> {
        // Nearby enemy lookup is not implemented; no suggestions are offered
        return emptyList()
    }

    private fun getAvailableCantrips(character: DndCharacter): List<String> {
        // A null spellcasting JSON, a missing cantrips array or any parse exception all give an
        // empty list.
        val spellcasting = character.spellcastingJson ?: return emptyList()
        return try {
            val json = JSONObject(spellcasting)
            val cantrips = json.optJSONArray("cantrips")
            if (cantrips != null) {
                (0 until cantrips.length()).map { cantrips.getString(it) }
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun getAvailableSpells(character: DndCharacter): Map<Int, List<String>> {
        val spellcasting = character.spellcastingJson ?: return emptyMap()
        return try {
            val json = JSONObject(spellcasting)
            val result = mutableMapOf<Int, List<String>>()
            // Only the keys lvl1Spells through lvl9Spells are read, and empty arrays are left out,
            // so {"lvl1Spells":["x"],"lvl3Spells":[]} yields {1=[x]}; any exception discards the
            // whole map.
            for (level in 1..9) {
                val levelSpells = json.optJSONArray("lvl${level}Spells")
                if (levelSpells != null && levelSpells.length() > 0) {
                    result[level] = (0 until levelSpells.length()).map { levelSpells.getString(it) }
                }
            }
            result
        } catch (e: Exception) {
            emptyMap()
        }
    }

    private fun getAvailableSpellNames(character: DndCharacter): List<String> {
        val cantrips = getAvailableCantrips(character)
        val leveledSpells = getAvailableSpells(character).values.flatten()
        // Cantrips come first, then leveled spells in ascending level order from the
        // insertion-ordered map; distinct keeps the first occurrence of a repeated name.
        return (cantrips + leveledSpells).distinct()
    }
}
