package com.galderen.ai.dnd

import com.google.gson.Gson
import com.galderen.ai.data.local.entity.DndCharacter
import com.galderen.ai.data.repository.DndCharacterRepository
import com.galderen.ai.dnd.data.EquipmentData
import com.galderen.ai.dnd.data.WeaponProperty
import com.galderen.ai.dnd.narrative.CharacterStateSnapshot
import com.galderen.ai.dnd.narrative.DiceRequestMessage
import com.galderen.ai.dnd.narrative.DiceResultMessage
import com.galderen.ai.dnd.service.DiceService
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.max
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

@Singleton
class DndChatHandler @Inject constructor(
    private val characterRepository: DndCharacterRepository
) {

    private val _playerCharacter = MutableStateFlow<DndCharacter?>(null)
    private val _dollCharacter = MutableStateFlow<DndCharacter?>(null)

    // Track active action for condition timing
    private var currentActionTimestamp = 0L

    // ===== Dice Engine =====

    /**
     * Perform a dice roll based on AI request.
     * Applies player modifiers: ability mod, proficiency, conditions, fighting style.
     */
    private fun performDiceRoll(request: DiceRequestMessage): DiceResultMessage {
        // The character is read once so that the modifiers, damage and snapshot all use the same
        // state.
        val playerChar = _playerCharacter.value

        // Base ability modifier
        val abilityMod = getAbilityModifier(playerChar, request.ability)

        // Proficiency bonus (only for skill/attack checks)
        val profBonus = when {
            playerChar != null && request.checkType == "attack" -> getProficiencyBonus(playerChar)
            playerChar != null && request.checkType == "spell_attack" -> getProficiencyBonus(playerChar)
            // Attack and spell attack checks are tested before the skill, so they always get the
            // full bonus even when a skill is also named.
            playerChar != null && request.skill != null -> calculateProficiencyBonus(playerChar, request.skill)
            else -> 0
        }

        // Fighting style bonus (archery: +2 attack)
        var fightingStyleBonus = 0
        // Archery applies only to checkType "attack", not "spell_attack".
        if (playerChar != null && playerChar.fightingStyle == "archery" && request.checkType == "attack") {
            fightingStyleBonus = 2
        }

        // Active effect bonus from conditions
        val effectBonus = playerChar?.getActiveAttackBonus(currentActionTimestamp) ?: 0

        // For example, a level 5 archer with DEX 16 making an attack gets 3 + 3 + 2 = +8, so a
        // natural 12 becomes 20.
        val totalBonus = abilityMod + profBonus + fightingStyleBonus + effectBonus

        // Roll d20
        val rollResult = DiceService.roll(20)
        val naturalRoll = rollResult

        val finalResult = naturalRoll + totalBonus

        // Determine success
        val success = when {
            request.checkType == "attack" || request.checkType == "spell_attack" -> {
                // When the request gives no target AC, attacks are compared against AC 10.
                finalResult >= (request.targetAc ?: 10)
            }
            // A DC of 0 or less falls through to the default DC 10.
            request.dc > 0 -> finalResult >= request.dc
            else -> finalResult >= 10 // Default DC
        }

        // Roll damage if success and it's an attack/damage check
        val damage = if (success && (request.checkType == "attack" || request.checkType == "damage" || request.checkType == "spell_attack")) {
            // A "damage" check also rolls damage only after passing the DC comparison above.
            rollDamage(playerChar)
        } else null

        return DiceResultMessage(
            checkType = request.checkType,
            ability = request.ability,
            skill = request.skill,
            dc = request.dc,
            target = request.target,
            targetAc = request.targetAc,
            reason = request.reason,
            roll = naturalRoll,
            modifier = totalBonus,
            finalResult = finalResult,
            success = success,
            isCritical = naturalRoll == 20,
            damage = damage,
            characterSnapshot = buildCharacterStateSnapshot(playerChar)
        )
    }

    // ===== D&D Math Helpers =====

    private fun getAbilityModifier(character: DndCharacter?, ability: String): Int {
        val score = when (ability.lowercase()) {
            "str", "strength" -> character?.strength ?: 10
            "dex", "dexterity" -> character?.dexterity ?: 10
            "con", "constitution" -> character?.constitution ?: 10
            "int", "intelligence" -> character?.intelligence ?: 10
            "wis", "wisdom" -> character?.wisdom ?: 10
            "cha", "charisma" -> character?.charisma ?: 10
            else -> 10
        }
        // Integer division of the score offset gives the ability modifier, e.g. 16 gives 3, 11
        // gives 0, 10 gives 0. A null character or an unrecognised ability name scores 10, so the
        // modifier is 0.
        return (score - 10) / 2
    }

    private fun calculateProficiencyBonus(character: DndCharacter, skill: String): Int {
        val profBonus = getProficiencyBonus(character)
        // Check if character has this skill proficiency
        val hasProf = character.skillProficienciesJson?.let { json ->
            try {
                // The skill must match an entry exactly, including case. Malformed or null JSON
                // falls into the catch and counts as not proficient.
                val profs = Gson().fromJson(json, Array<String>::class.java)
                profs.contains(skill)
            } catch (_: Exception) { false }
        } ?: false
        return if (hasProf) profBonus else 0
    }

    private fun getProficiencyBonus(character: DndCharacter): Int {
        return when {
            // Levels 1-4 give +2, 5-8 give +3, 9-12 give +4, 13-16 give +5, and 17 or more give
            // +6.
            character.level < 5 -> 2
            character.level < 9 -> 3
            character.level < 13 -> 4
            character.level < 17 -> 5
            else -> 6
        }
    }

    private fun rollDamage(character: DndCharacter?): Int {
        // With no character, damage is a plain 1d6 with no modifiers or bonuses.
        if (character == null) return DiceService.roll(6)
        // Ability modifiers for weapon damage
        val strMod = getAbilityModifier(character, "strength")
        val dexMod = getAbilityModifier(character, "dexterity")

        // Try to get equipped weapon damage from equipmentJson
        val weaponDamage = getEquippedWeaponDamage(character) ?: Pair(1, 4) // default 1d4 (unarmed)
        val (numDice, baseDie) = weaponDamage
        var damageTotal = DiceService.rollMultiple(numDice, baseDie).total

        // Fighting style damage bonus
        val fightingStyle = character.fightingStyle ?: ""
        // Great Weapon rerolls apply when any equipped item is a listed great weapon or when the
        // style is "great_weapon".
        val isGreatWeapon = isEquippedWithGreatWeapon(character) || fightingStyle == "great_weapon"
        
        // Dueling fighting style: +2 damage
        val hasDueling = fightingStyle == "dueling"
        // Dueling and Great Weapon are exclusive, and Dueling wins. The reroll happens once and
        // its result replaces the first total even when it is lower.
        if (hasDueling) {
            damageTotal += 2
        } else if (isGreatWeapon && damageTotal <= 2) {
            // Great Weapon fighting style: reroll a damage total of 2 or less and use new result
            damageTotal = DiceService.rollMultiple(numDice, baseDie).total
        }

        // Class-specific damage bonuses
        var classDamageBonus = 0

        // 野蛮人：狂暴加成 — When raging, add bonus damage based on level:
        // Level 1-8: +2, Level 9-15: +3, Level 16+: +4
        if (character.characterClass == "野蛮人") {
            // Rage adds +2 at levels 1-8, +3 at 9-15 and +4 at 16 and above.
            if (character.hasActiveEffect("rage", currentActionTimestamp)) {
                classDamageBonus += when {
                    character.level >= 16 -> 4
                    character.level >= 9 -> 3
                    else -> 2
                }
            }
        }

        // 游荡者：偷袭伤害 — When sneak attack conditions are met (advantage or ally present),
        // add sneak attack dice: ceil(level/2)d6 bonus damage
        if (character.characterClass == "游荡者") {
            if (hasActiveSneakAttackConditions(character)) {
                // Integer division gives ceil(level/2), e.g. level 5 gives (5+1)/2 = 3d6 and level
                // 4 gives 2d6.
                val sneakDice = (character.level + 1) / 2
                val sneakRoll = DiceService.rollMultiple(sneakDice, 6)
                classDamageBonus += sneakRoll.total
            }
        }

        // Ranged/finesse weapons use the higher of STR or DEX modifier
        val weaponAbilityMod = if (isEquippedWeaponFinesseOrRanged(character)) {
            max(strMod, dexMod)
        } else strMod

        return damageTotal + weaponAbilityMod + classDamageBonus + character.getActiveDamageBonus(currentActionTimestamp)
    }

    /** Check if the character has a great weapon equipped (greatsword, greataxe, etc.) */
    private fun isEquippedWithGreatWeapon(character: DndCharacter): Boolean {
        try {
            val equipJson = character.equipmentJson ?: return false
            if (equipJson.isNullOrBlank()) return false
            val equipment = Gson().fromJson(equipJson, Array<String>::class.java).toList()
            // Check if any equipment matches a great weapon ID
            val greatWeaponIds = setOf("glaive", "greataxe", "greatsword", "halberd", "maul", "pike",
                "heavy_crossbow", "longbow", "greatclub")
            // Equipment entries are matched by weapon name, and then the matched weapon's id is
            // checked against the set.
            val weapons = EquipmentData.allWeapons
            for (itemName in equipment) {
                val matchedWeapon = weapons.find { it.name == itemName }
                if (matchedWeapon != null && matchedWeapon.id in greatWeaponIds) return true
            }
        } catch (_: Exception) {}
        return false
    }

    /** Get the base damage dice for the equipped weapon */
    private fun getEquippedWeaponDamage(character: DndCharacter): Pair<Int, Int>? {
        try {
            val equipJson = character.equipmentJson ?: return null
            if (equipJson.isNullOrBlank()) return null
            val equipment = Gson().fromJson(equipJson, Array<String>::class.java).toList()
            val weapons = EquipmentData.allWeapons
            for (itemName in equipment) {
                val matchedWeapon = weapons.find { it.name == itemName }
                if (matchedWeapon != null) {
                    // Parse damage string like "1d8", "2d6", etc.
                    return parseDamageDice(matchedWeapon.damage)
                }
            }
        } catch (_: Exception) {}
        return null
    }

    /** Parse damage dice string (e.g. "1d8") into Pair(count, sides) */
    private fun parseDamageDice(damageStr: String): Pair<Int, Int>? {
        val regex = Regex("""(\d+)d(\d+)""")
        // find takes the first NdM anywhere in the string, so "1d8 slashing" gives (1, 8). No
        // match returns null.
        val match = regex.find(damageStr) ?: return null
        // An oversized digit run throws here, and the caller's catch turns that into null.
        val count = match.groupValues[1].toInt()
        val sides = match.groupValues[2].toInt()
        return Pair(count, sides)
    }

    /** Check if equipped weapon is finesse or ranged (uses higher of STR/DEX) */
    private fun isEquippedWeaponFinesseOrRanged(character: DndCharacter): Boolean {
        try {
            val equipJson = character.equipmentJson ?: return false
            if (equipJson.isNullOrBlank()) return false
            val equipment = Gson().fromJson(equipJson, Array<String>::class.java).toList()
            val weapons = EquipmentData.allWeapons
            for (itemName in equipment) {
                val matchedWeapon = weapons.find { it.name == itemName }
                if (matchedWeapon != null) {
                    val properties = matchedWeapon.properties
                    if (properties.isNotEmpty()) {
                        if (properties.any { it == WeaponProperty.FINESSE || it == WeaponProperty.RANGE || it == WeaponProperty.THROWN }) {
                            return true
                        }
                    }
                }
            }
        } catch (_: Exception) {}
        return false
    }

    /**
     * Check if sneak attack conditions are met:
     * the character has an active advantage effect, OR the ally is present and alive
     */
    private fun hasActiveSneakAttackConditions(character: DndCharacter): Boolean {
        // Check if character has advantage effect active
        if (character.hasActiveEffect("advantage", currentActionTimestamp)) {
            return true
        }
        // Check if an ally (doll character) is present and alive
        if (isAllyNearbyTarget()) {
            return true
        }
        return false
    }

    /** Check if the ally/doll character is present and alive (nearby) */
    private fun isAllyNearbyTarget(): Boolean {
        // The ally counts as present whenever it exists with HP above 0; no position is checked.
        val ally = _dollCharacter.value ?: return false
        return ally.currentHp > 0
    }

    // ===== Character State Snapshot Builder =====

    /** Build a CharacterStateSnapshot from current character for AI inclusion */
    private fun buildCharacterStateSnapshot(character: DndCharacter?): CharacterStateSnapshot {
        // This fallback snapshot stands in for a missing character, with every stat at 10 and no
        // slots or effects.
        if (character == null) {
            return CharacterStateSnapshot(
                name = "未知",
                level = 1,
                currentHp = 10,
                maxHp = 10,
                ac = 10,
                str = 10, dex = 10, con = 10,
                intel = 10, wis = 10, cha = 10,
                spellSlotsRemaining = emptyMap(),
                activeEffects = emptyList()
            )
        }

        // Extract spell slot current levels from spellcastingJson
        val spellSlots = mutableMapOf<String, Int>()
        try {
            val spellcastingJson = character.spellcastingJson
            if (!spellcastingJson.isNullOrBlank()) {
                val json = JSONObject(spellcastingJson)
                val currentMap = json.optJSONObject("spellSlotsCurrent")
                if (currentMap != null) {
                    // Only slot levels 1-3 are read. Absent keys read as -1 and are left out, so
                    // the map can be empty.
                    for (lvl in 1..3) {
                        val key = lvl.toString()
                        val remaining = currentMap.optInt(key, -1)
                        if (remaining >= 0) spellSlots["lvl$lvl"] = remaining
                    }
                }
            }
        } catch (_: Exception) {}

        return CharacterStateSnapshot(
            name = character.name,
            level = character.level,
            currentHp = character.currentHp,
            maxHp = character.maxHp,
            ac = character.currentAc,
            str = character.strength,
            dex = character.dexterity,
            con = character.constitution,
            intel = character.intelligence,
            wis = character.wisdom,
            cha = character.charisma,
            spellSlotsRemaining = spellSlots,
            activeEffects = emptyList()
        )
    }

    // ===== Resource Consumption Helper =====

    /**
     * Consume a spell slot for a spell attack, then the first class resource
     * named in the request reason. Persists and publishes the character if it changed.
     */
    private suspend fun consumeResourceForCheck(request: DiceRequestMessage) {
        // Without a player character, nothing is consumed or persisted.
        val playerChar = _playerCharacter.value ?: return

        var updated = playerChar

        if (request.checkType == "spell_attack") {
            // Detect spell level from reason text
            val level = detectSpellLevelFromInput(request.reason)
            // When no spell level is detected (0), no slot is consumed, but the class resource
            // checks below still run.
            if (level > 0) {
                updated = tryConsumeSpellSlot(updated, level)
            }
        }

        // Also check for class-specific resource consumption based on action type;
        // only the first matching resource is consumed
        // Second Wind (战士 bonus action heal)
        if (request.reason.contains("回气", ignoreCase = true) ||
            request.reason.contains("第二风", ignoreCase = true) ||
            request.reason.contains("Second Wind", ignoreCase = true)) {
            // A spell attack can spend both a spell slot and one class resource in the same call.
            updated = tryConsumeClassResourceAsMpSp(updated, "secondWind")
        }

        // Action Surge (战士 extra action)
        else if (request.reason.contains("动作如潮", ignoreCase = true) ||
            request.reason.contains("动作激增", ignoreCase = true) ||
            request.reason.contains("Action Surge", ignoreCase = true)) {
            updated = tryConsumeClassResourceAsMpSp(updated, "actionSurge")
        }

        // Rage (野蛮人)
        else if (request.reason.contains("狂暴", ignoreCase = true) ||
            request.reason.contains("Rage", ignoreCase = true)) {
            updated = tryConsumeClassResourceAsMpSp(updated, "rageCount")
        }

        // Ki Points (武僧)
        else if (request.reason.contains("真气", ignoreCase = true) ||
            request.reason.contains("气点", ignoreCase = true) ||
            request.reason.contains("Ki", ignoreCase = true)) {
            updated = tryConsumeClassResourceAsMpSp(updated, "kiPoints")
        }

        // Channel Divinity (牧师)
        else if (request.reason.contains("引导神力", ignoreCase = true) ||
            request.reason.contains("Channel Divinity", ignoreCase = true)) {
            updated = tryConsumeClassResourceAsMpSp(updated, "channelDivinity")
        }

        // Divine Sense (圣武士)
        else if (request.reason.contains("神圣感知", ignoreCase = true) ||
            request.reason.contains("Divine Sense", ignoreCase = true)) {
            updated = tryConsumeClassResourceAsMpSp(updated, "divineSense")
        }

        // Lay on Hands (圣武士)
        else if (request.reason.contains("圣疗", ignoreCase = true) ||
            request.reason.contains("Lay On Hands", ignoreCase = true)) {
            updated = tryConsumeClassResourceAsMpSp(updated, "layOnHands")
        }

        // Bardic Inspiration (游吟诗人)
        else if (request.reason.contains("吟游激励", ignoreCase = true) ||
            request.reason.contains("Bardic Inspiration", ignoreCase = true)) {
            updated = tryConsumeClassResourceAsMpSp(updated, "bardicInspiration")
        }

        // Sorcery Points (术士)
        else if (request.reason.contains("术法点", ignoreCase = true) ||
            request.reason.contains("Sorcery Point", ignoreCase = true)) {
            updated = tryConsumeClassResourceAsMpSp(updated, "sorceryPoints")
        }

        // Wild Shape (德鲁伊)
        else if (request.reason.contains("荒野形态", ignoreCase = true) ||
            request.reason.contains("Wild Shape", ignoreCase = true)) {
            updated = tryConsumeClassResourceAsMpSp(updated, "wildShape")
        }

        // Cunning Action (游荡者 bonus action)
        else if (request.reason.contains("灵巧动作", ignoreCase = true) ||
            request.reason.contains("Cunning Action", ignoreCase = true)) {
            updated = tryConsumeClassResourceAsMpSp(updated, "cunningAction")
        }

        // Uncanny Dodge (游荡者 reaction)
        else if (request.reason.contains("直觉闪避", ignoreCase = true) ||
            request.reason.contains("Uncanny Dodge", ignoreCase = true)) {
            updated = tryConsumeClassResourceAsMpSp(updated, "uncannyDodge")
        }

        // Indomitable (战士)
        else if (request.reason.contains("不屈", ignoreCase = true) ||
            request.reason.contains("Indomitable", ignoreCase = true)) {
            updated = tryConsumeClassResourceAsMpSp(updated, "indomitable")
        }

        // Update state if changed
        if (updated !== playerChar) {
            // The repository is written before the flow is published, so if the write throws,
            // observers keep the previous character.
            characterRepository.updateCharacter(updated)
            _playerCharacter.value = updated
        }
    }

}
