/*
 * Stores a tabletop role-playing character as a Room row in the dnd_characters table, with nested
 * data such as proficiencies, inventory, effects and relationships kept as JSON strings. The class
 * is immutable: every method that changes state (level change, adding, removing or expiring
 * effects, breaking concentration) returns a copy(), and the caller must save that copy for the
 * change to last. Each effect operation parses activeEffectsJson with Gson, filters the list, then
 * writes it back as JSON. Read-only helpers derive XP progress, ability modifiers, display age and
 * appearance text, and the extension functions at the end query EquipmentSlots.
 */
package com.galderen.ai.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galderen.ai.dnd.data.MpSpCalculator
import java.util.Calendar
import java.util.UUID

/**
 * Room builds a separate index on storyId, dollId and characterType, so queries that filter by
 * story, by doll or by character type can use an index.
 */
@Entity(
    tableName = "dnd_characters",
    indices = [Index("storyId"), Index("dollId"), Index("characterType")]
)
/**
 * The id gets a fresh random UUID and both timestamps take the construction time only when no
 * value is passed, so copy() keeps the existing id and createdAt; updatedAt is not refreshed by
 * any method here.
 */
data class DndCharacter(
    @PrimaryKey
    val id: String = UUID.randomUUID().toString(),
    val storyId: String,
    val dollId: String? = null, // 关联的人偶 ID（可空）
    val characterType: String = "player",

    // --- Basic Info ---
    val name: String,
    val race: String,
    val subrace: String?,
    val characterClass: String,
    val subclass: String?,
    // 选定的专长 ID
    val featId: String? = null,
    // 选定的战斗风格
    val fightingStyle: String? = null,
    // 选定的战技列表（JSON）
    val maneuversJson: String? = null,
    val level: Int = 1,
    val xp: Int = 0,
    val background: String?,
    val alignment: String?,

    // --- Ability Scores (Base) ---
    val strength: Int,
    val dexterity: Int,
    val constitution: Int,
    val intelligence: Int,
    val wisdom: Int,
    val charisma: Int,

    // --- Combat ---
    val maxHp: Int,
    val currentHp: Int,
    val tempHp: Int = 0,
    val baseAc: Int,
    val currentAc: Int,
    val speed: Int = 30,
    val proficiencyBonus: Int,

    // --- 5E Proficiencies & Inventory ---
    val skillProficienciesJson: String?,
    val skillExpertiseJson: String?,
    val saveProficienciesJson: String?,
    val equipmentJson: String?,
    val equipmentSlotsJson: String? = null,
    val inventoryJson: String?,
    val coinPurseJson: String?,

    // --- Resources ---
    val mpMax: Int = 0,
    val mpCurrent: Int = 0,
    val spMax: Int = 0,
    val spCurrent: Int = 0,
    // 冷却状态 JSON
    val cooldownsJson: String? = null,
    val spellcastingJson: String?,
    val classResourcesJson: String?,

    // --- Story / Narrative ---
    val backstory: String?,
    val customDescription: String?,

    val currentLocation: String?,
    // 当前状态条件列表
    val conditions: List<String> = emptyList(),
    val activeQuestsJson: String?,
    val relationshipsJson: String?,
    // 当前生效效果列表（JSON）
    val activeEffectsJson: String? = null,
    val memoryOfPlayer: String?,
    val foreshadowingJson: String?,

    // --- System DB ---
    val status: String = "active",
    // 向量嵌入
    val embedding: ByteArray? = null,
    // 老化推演：基础年龄（0=未设定）；显示年龄 = baseAge + (当前年份 - 创建年份)
    val baseAge: Int = 0,
    val avatarUrl: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
) {
    // The match is exact and case-sensitive, so a characterType other than "player" or "npc" makes
    // both isPlayer and isNPC false.
    val isPlayer: Boolean get() = characterType == "player"
    val isNPC: Boolean get() = characterType == "npc"

    /**
     * 到下一等级的经验进度（0..1）。
     */
    fun xpProgress(): Float {
        // xpForLevel gives the total XP needed to reach a level. For level 3 with xp 1800,
        // curStart is 900 and nextStart is 2700, so span is 1800 and the result is 900 / 1800 =
        // 0.5. coerceIn clamps xp below the current threshold to 0 and xp past the next threshold
        // to 1.
        val curStart = xpForLevel(level)
        val nextStart = xpForLevel(level + 1)
        val span = nextStart - curStart
        return if (span <= 0) 1f
        else ((xp - curStart).toFloat() / span).coerceIn(0f, 1f)
    }

    // The division rounds down, so 12 gives 1 and 9 gives -1, while 7 gives -2 and 1
    // gives -5.
    fun getAbilityModifier(ability: Int): Int = Math.floorDiv(ability - 10, 2)

    /**
     * 检查技能是否在熟练列表中
     */
    fun isProficientInSkill(skillName: String, proficiencies: List<String>?): Boolean =
        proficiencies != null && proficiencies.contains(skillName)

    /**
     * Levels up the character: updates MpMax/SpMax using MpSpCalculator, and restores current resources.
     */
    fun recalculateMpSp(newLevel: Int): DndCharacter {
        // An unchanged level returns this without refilling MP or SP. Any other level, higher or
        // lower, resets both current pools to their new maximums.
        if (newLevel == level) return this
        val chaMod = getAbilityModifier(charisma)
        val pool = MpSpCalculator.calculate(characterClass, newLevel, chaMod, 0)
        return copy(
            level = newLevel,
            mpMax = pool.mpMax,
            mpCurrent = pool.mpMax,
            spMax = pool.spMax,
            spCurrent = pool.spMax
        )
    }

    /**
     * 老化推演：根据创建年份与当前年份计算显示年龄
     */
    fun getDisplayAge(): String {
        // A baseAge of 0 or below means no age was set. Only calendar years in the default time
        // zone are compared, so baseAge 20 on a character created two calendar years ago shows 22,
        // even if a year boundary was crossed only a day ago.
        if (baseAge <= 0) return "未知"
        val createdYear = Calendar.getInstance().apply { timeInMillis = createdAt }.get(Calendar.YEAR)
        val nowYear = Calendar.getInstance().get(Calendar.YEAR)
        val aged = baseAge + (nowYear - createdYear)
        return aged.toString()
    }

    /**
     * 根据魅力值返回外貌描述
     */
    fun getAppearanceByCharisma(): String = when (charisma) {
        in 1..5 -> "丑陋可憎，令人避之不及"
        in 6..9 -> "相貌平平，不易引起注意"
        in 10..11 -> "普通外貌，大众面孔"
        in 12..15 -> "相貌端正，有一定吸引力"
        in 16..17 -> "英俊/美丽，令人印象深刻"
        in 18..20 -> "迷人魅力，近乎超凡脱俗"
        else -> "传奇美貌，如同神祇化身"
    }

    // ========== 运行时生效效果（ActiveEffect）管理 ==========

    /**
     * 获取当前生效的效果列表（自动过滤已到期的），
     * 调用方可传入 atTimestampMs 以便在一批操作中使用统一时间戳。
     */
    fun getActiveEffects(atTimestampMs: Long? = null): List<ActiveEffect> {
        // The timestamp is fixed once, so every effect in one call is judged against the same
        // moment. A JSON parse failure is swallowed and returns an empty list, so malformed JSON
        // looks the same as having no effects.
        val now = atTimestampMs ?: System.currentTimeMillis()
        if (activeEffectsJson == null) return emptyList()
        return try {
            val all: List<ActiveEffect> = Gson().fromJson(
                activeEffectsJson,
                object : TypeToken<List<ActiveEffect>>() {}.type
            )
            all.filter { !it.isExpired(now) }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * 检查是否有指定效果（按 effectId，忽略大小写，仅生存中的）
     */
    fun hasActiveEffect(effectId: String, atTimestampMs: Long? = null): Boolean {
        // This is the only effect lookup that ignores case. addEffect and removeEffect compare
        // effectId exactly, so an ID that differs only in case is found here but not removed
        // there.
        return getActiveEffects(atTimestampMs).any { it.effectId.equals(effectId, ignoreCase = true) }
    }

    /**
     * 汇总所有生存中的增伤效果
     */
    fun getActiveDamageBonus(atTimestampMs: Long? = null): Int =
        getActiveEffects(atTimestampMs).filter { it.modifierType == "damage_bonus" }.sumOf { it.modifierValue }

    /**
     * 汇总所有生存中的攻击命中加值
     */
    fun getActiveAttackBonus(atTimestampMs: Long? = null): Int =
        getActiveEffects(atTimestampMs).filter { it.modifierType == "attack_bonus" }.sumOf { it.modifierValue }

    /**
     * 汇总所有生存中的 AC 加值
     */
    fun getActiveAcBonus(atTimestampMs: Long? = null): Int =
        getActiveEffects(atTimestampMs).filter { it.modifierType == "ac_bonus" }.sumOf { it.modifierValue }

    /**
     * 汇总所有生存中的豁免加值（按属性匹配，无 modifierKey 的通用加值总计入）
     */
    fun getActiveSaveBonus(ability: String? = null, atTimestampMs: Long? = null): Int =
        getActiveEffects(atTimestampMs)
            .filter { it.modifierType == "save_bonus" }
            .filter { it.modifierKey == null || it.modifierKey == ability }
            .sumOf { it.modifierValue }

    /**
     * 汇总所有生存中的技能加值（按技能匹配，无 modifierKey 的通用加值总计入）
     */
    fun getActiveSkillBonus(skillName: String? = null, atTimestampMs: Long? = null): Int =
        getActiveEffects(atTimestampMs)
            .filter { it.modifierType == "skill_bonus" }
            .filter { it.modifierKey == null || it.modifierKey == skillName }
            .sumOf { it.modifierValue }

    /**
     * 当前是否在维持专注法术
     */
    fun hasConcentrationSpell(atTimestampMs: Long? = null): Boolean =
        getActiveEffects(atTimestampMs).any { it.isConcentration }

    /**
     * 断开专注（移除所有 isConcentration=true 的效果）
     * @return 新 Entity.copy
     */
    fun breakConcentration(): DndCharacter {
        // Unlike the effect getters, this parses the raw list without filtering by expiry, so
        // expired effects that are not concentration stay in the JSON. If parsing fails, the
        // character is returned unchanged.
        if (activeEffectsJson == null) return this
        return try {
            val gson = Gson()
            val all: List<ActiveEffect> = gson.fromJson(
                activeEffectsJson,
                object : TypeToken<List<ActiveEffect>>() {}.type
            )
            val kept = all.filter { !it.isConcentration }
            copy(activeEffectsJson = gson.toJson(kept))
        } catch (_: Exception) { this }
    }

    /**
     * 添加效果到列表；若 stack=false 且已有同 effect_id，则覆盖（不叠加）。
     * @return 新 Entity.copy
     */
    fun addEffect(effect: ActiveEffect): DndCharacter {
        // The list starts from getActiveEffects at the current time, so any expired effects are
        // also dropped from the JSON when it is written back.
        val current = getActiveEffects().toMutableList()
        // 非叠加：清除已有同 ID 效果
        if (!effect.canStack) {
            current.removeAll { it.effectId == effect.effectId }
        } else {
            // 叠加：若达上限，清除所有同 ID 效果
            val sameCount = current.count { it.effectId == effect.effectId }
            // Reaching the cap clears the whole stack instead of trimming the oldest entry. With
            // maxStacks 3 and two existing copies, the new one makes 3. With three existing
            // copies, all are removed and the result has just the new one.
            if (sameCount >= effect.maxStacks) {
                current.removeAll { it.effectId == effect.effectId }
            }
        }
        current.add(effect)
        return setActiveEffects(current)
    }

    /**
     * 移除指定 effectId 的效果
     */
    fun removeEffect(effectId: String): DndCharacter =
        setActiveEffects(getActiveEffects().filter { it.effectId != effectId })

    /**
     * 清理所有已到期的临时效果（同时清理 activeEffectsJson 中的过期项）。
     * @return 新 Entity.copy（若无变化返回 this）
     */
    fun clearExpiredEffects(atTimestampMs: Long? = null): DndCharacter {
        // A new copy is made only when at least one effect expired, so a caller can check whether
        // the result is the same object as this to know if anything needs saving.
        val now = atTimestampMs ?: System.currentTimeMillis()
        if (activeEffectsJson == null) return this
        return try {
            val all: List<ActiveEffect> = Gson().fromJson(
                activeEffectsJson,
                object : TypeToken<List<ActiveEffect>>() {}.type
            )
            val kept = all.filter { !it.isExpired(now) }
            if (kept.size != all.size) setActiveEffects(kept) else this
        } catch (_: Exception) { this }
    }

    /**
     * 内部辅助：用列表覆盖 activeEffectsJson（copy）
     */
    private fun setActiveEffects(effects: List<ActiveEffect>): DndCharacter =
        copy(activeEffectsJson = Gson().toJson(effects))

    // Returns the cumulative XP at which a level begins. Past 20, each level adds 50000, so level
    // 22 gives 455000. Levels below 1 fall into the same formula and give negative values.
    fun xpForLevel(level: Int): Int = when (level) {
        1 -> 0
        2 -> 300
        3 -> 900
        4 -> 2700
        5 -> 6500
        6 -> 14000
        7 -> 23000
        8 -> 34000
        9 -> 48000
        10 -> 64000
        11 -> 85000
        12 -> 100000
        13 -> 120000
        14 -> 140000
        15 -> 165000
        16 -> 195000
        17 -> 225000
        18 -> 265000
        19 -> 305000
        20 -> 355000
        else -> 355000 + (level - 20) * 50000
    }
}

// ============ EXTENSION FUNCTIONS ============

fun EquipmentSlots.getEquippedWeapons(): List<String> {
    // Only the two main-hand slots are returned, melee first, with empty slots skipped. Off-hand
    // weapons are not included.
    return listOfNotNull(mainHandMelee, mainHandRanged)
}

/**
 * Only the melee hands count here. A ranged off-hand item does not make this true.
 */
fun EquipmentSlots.isDualWielding(): Boolean {
    return mainHandMelee != null && offHandMelee != null
}

/**
 * True as soon as any slot, weapon, armour, jewellery or instrument, holds a value.
 */
fun EquipmentSlots.hasAnyEquipment(): Boolean {
    return mainHandMelee != null || offHandMelee != null ||
            mainHandRanged != null || offHandRanged != null ||
            head != null || body != null || legs != null ||
            hands != null || feet != null || neck != null ||
            ring1 != null || ring2 != null || back != null || waist != null ||
            instrument != null
}
