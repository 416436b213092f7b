/*
 * Builds a Compose dialog that lists a character's abilities, along with cards and parsing helpers
 * for sections such as feats, proficiencies, subclass, fighting style and maneuvers.
 * StorySkillsDialog turns the nullable DndCharacter into DisplaySkill lists through the private
 * get…ForCharacter builders. These builders look names up in static data tables and decode the
 * character's JSON columns with Gson. The lists are then handed to StorySkillsLazyContent inside a
 * height-capped LazyColumn. The builders return an empty list for a null character, and the JSON
 * decoders fall back to empty results when parsing throws, so the dialog still opens with bad
 * data. SkillRow, FeatCard, SubclassCard and ManeuverCard each keep their own expanded flag in
 * remember state.
 */
package com.galderen.ai.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galderen.ai.data.local.entity.CooldownEntry
import com.galderen.ai.data.local.entity.DndCharacter
import com.galderen.ai.data.local.entity.SpellcastingData
import com.galderen.ai.dnd.data.ClassData
import com.galderen.ai.dnd.data.ClassFeaturesData
import com.galderen.ai.dnd.data.CoolDownAbilityData
import com.galderen.ai.dnd.data.Feat
import com.galderen.ai.dnd.data.PhysicalSkillData
import com.galderen.ai.dnd.data.RacialTraitsData
import com.galderen.ai.dnd.data.SkillData
import com.galderen.ai.dnd.data.Spell
import com.galderen.ai.dnd.data.SpellData
import com.galderen.ai.dnd.data.Subclass
import com.galderen.ai.ui.theme.GalderenTheme

/**
 * StorySkillsDialog — 展示角色能力的弹窗：
 * 进阶职业、职业特性、种族特性、戏法、法术、身体技能与冷却能力
 */
@Composable
fun StorySkillsDialog(
    character: DndCharacter?,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // 收集所有能力
    val classFeatures = getClassFeaturesForCharacter(character)
    // Racial traits depend only on the race field, so they appear even when the class or the JSON
    // columns are empty.
    val racialTraits = getRacialTraitsForCharacter(character)

    // 分离戏法和其他法术
    val allSpells = getSpellsForCharacter(character)
    // getSpellsForCharacter emits only CANTRIP and SPELL rows, so these two filters split its
    // result completely with nothing dropped.
    val cantrips = allSpells.filter { it.type == SkillDisplayType.CANTRIP }
    val spells = allSpells.filter { it.type == SkillDisplayType.SPELL }

    // Physical skills read no JSON from the character; they come from the static table filtered by
    // class alone.
    val physicalSkills = getPhysicalSkillsForCharacter(character)

    // Cooldown abilities combine the static table with the character's saved cooldown state, so
    // their uses text reflects remaining charges.
    val cooldownAbilities = getCooldownAbilitiesForCharacter(character)

    // The dialog stays on screen as long as this composable is composed. Back press, tapping
    // outside and the close icon all call the same onDismiss, so the caller must stop composing it
    // to hide it.
    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = modifier
                .fillMaxWidth()
                .padding(16.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surface
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                // SpaceBetween pushes the title to the left and the close button to the right edge
                // of the header.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "技能与能力",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold
                    )
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.Default.Close, contentDescription = "关闭")
                    }
                }
                Spacer(modifier = Modifier.height(8.dp))
                // weight(1f, fill = false) lets the list shrink to its content but caps it at the
                // remaining height. Long lists then scroll while the header and close button stay
                // visible. The sections (with proficiencies, feat, subclass, fighting style and
                // maneuvers of the character) come from StorySkillsLazyContent; an empty section is
                // omitted, title included.
                LazyColumn(
                    modifier = Modifier.weight(1f, fill = false),
                    content = StorySkillsLazyContent(
                        cantrips = cantrips,
                        leveledSpells = spells,
                        physicalSkills = physicalSkills,
                        cooldownAbilities = cooldownAbilities,
                        classFeatures = classFeatures,
                        racialTraits = racialTraits,
                        character = character
                    )
                )
            }
        }
    }
}

/**
 * Renders one DisplaySkill as a card: name and type badge on the left, uses text on the right, the
 * short description below, and the detail text only after the toggle is opened. The toggle appears
 * only when detail is not blank, so rows built without detail never expand.
 */
@Composable
fun SkillRow(skill: DisplaySkill) {
    // The flag lives in this row's remember state, so each row expands independently and starts
    // collapsed whenever it enters composition.
    var expanded by remember { mutableStateOf(false) }
    // Computed once per composition; it gates the toggle button, while the expanded section
    // rechecks detail on its own.
    val hasDetail = skill.detail.isNotBlank()

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (skill.type == SkillDisplayType.CLASS_FEATURE) {
                // Only class features get the primary tint; every other type, including spells and
                // cooldowns, shares the secondary tint.
                MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.2f)
            } else {
                MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.2f)
            }
        )
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = skill.name,
                        style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium)
                    )
                    Surface(
                        modifier = Modifier.wrapContentSize(),
                        shape = RoundedCornerShape(4.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant
                    ) {
                        Text(
                            text = when (skill.type) {
                                // Class features keep the level from the feature table, for
                                // example level 3 gives "职业 L3".
                                SkillDisplayType.CLASS_FEATURE -> "职业 L${skill.level}"
                                SkillDisplayType.RACIAL_TRAIT -> "种族"
                                // Finds the casting-time line that buildSpellDetail writes first
                                // and takes the text after ": ". For a detail starting with "施法时间:
                                // 1 action" the badge reads "戏法 • 1 action". With no detail, no
                                // such line, or an empty value, it falls back to the plain cantrip
                                // label.
                                SkillDisplayType.CANTRIP -> skill.detail.takeIf { it.isNotBlank() }?.lines()?.firstOrNull { it.startsWith("施法时间:") }?.let { line -> val s = line.substringAfter(": ", ""); if (s.isNotBlank()) "戏法 • $s" else "戏法" } ?: "戏法"
                                // The level here was already parsed from the spellsKnown key, so a
                                // key "2" shows "2环" and an unparsable key shows "1环".
                                SkillDisplayType.SPELL -> "${skill.level}环"
                                // Physical skills repeat their cost text inside the badge; the
                                // level is at least 1 because the builder clamps it.
                                SkillDisplayType.PHYSICAL_SKILL -> "身躯 ${skill.level}环 • ${skill.uses}"
                                // A cooldown ability with levelRequired 0 shows only the plain
                                // label. With levelRequired 3 and uses "2/3次" it shows "能量 L3 •
                                // 2/3次".
                                SkillDisplayType.COOLDOWN_ABILITY -> if (skill.level > 0) "能量 L${skill.level} • ${skill.uses}" else "能量"
                                else -> "L${skill.level}"
                            },
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
                        )
                    }
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // For physical skills and cooldown abilities the same uses text also appears
                    // inside the badge. Cantrips always show "无限" here, and leveled spells show
                    // nothing because their uses are blank.
                    if (skill.uses.isNotBlank()) {
                        Text(
                            text = skill.uses,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.primary,
                            fontWeight = FontWeight.Medium
                        )
                    }
                    // Only rows with detail get the 24dp toggle; the icon flips between collapse
                    // and expand arrows with the state.
                    if (hasDetail) {
                        IconButton(
                            onClick = { expanded = !expanded },
                            modifier = Modifier.size(24.dp)
                        ) {
                            Icon(if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore, contentDescription = "展开", modifier = Modifier.size(16.dp))
                        }
                    }
                }
            }
            // 简短描述
            if (skill.description.isNotBlank()) {
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = skill.description,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // 展开详细信息
            if (expanded && skill.detail.isNotBlank()) {
                Spacer(modifier = Modifier.height(6.dp))
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    text = skill.detail,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.8f),
                    lineHeight = MaterialTheme.typography.bodySmall.lineHeight
                )
            }
        }
    }
}

/**
 * Passes the class name and character level to ClassFeaturesData. Each returned feature becomes a
 * CLASS_FEATURE row that keeps its own level and uses text and has no detail.
 */
private fun getClassFeaturesForCharacter(character: DndCharacter?): List<DisplaySkill> {
    if (character == null) return emptyList()
    val features = ClassFeaturesData.getFeaturesByClass(character.characterClass, character.level)
    return features.map { f ->
        DisplaySkill(
            name = f.name,
            description = f.description,
            level = f.level,
            uses = f.uses,
            type = SkillDisplayType.CLASS_FEATURE
        )
    }
}

/**
 * Every trait gets level 1. The RACIAL_TRAIT badge never shows the level, so the value only fills
 * the field.
 */
private fun getRacialTraitsForCharacter(character: DndCharacter?): List<DisplaySkill> {
    if (character == null) return emptyList()
    val traits = RacialTraitsData.getTraitsByRace(character.race)
    return traits.map { t ->
        DisplaySkill(
            name = t.name,
            description = t.description,
            level = 1,
            uses = t.uses,
            type = SkillDisplayType.RACIAL_TRAIT
        )
    }
}

/**
 * Decodes spellcastingJson into SpellcastingData, then emits cantrips first and leveled spells
 * after. Each name is enriched from SpellData when found. A null character, blank JSON or an empty
 * object yields no rows.
 */
private fun getSpellsForCharacter(character: DndCharacter?): List<DisplaySkill> {
    if (character == null) return emptyList()
    val json = character.spellcastingJson
    // The literal empty object is rejected before Gson runs, so characters without spellcasting
    // skip parsing entirely.
    if (json.isNullOrBlank() || json == "{}") return emptyList()
    // Any exception inside parsing or row building discards every row collected so far and returns
    // an empty list.
    return try {
        val gson = Gson()
        // Gson may leave cantrips or spellsKnown null when the JSON omits them, which is why both
        // are read through safe calls.
        val data = gson.fromJson(json, SpellcastingData::class.java)
        val result = mutableListOf<DisplaySkill>()

        // 戏法
        data?.cantrips?.forEach { name ->
            val cantrip = SpellData.cantrips.find { it.name == name }
            // A cantrip name missing from SpellData.cantrips still gets a row. It has a generic
            // description and no detail, so it has no toggle and its badge shows only the plain
            // cantrip label.
            val desc = cantrip?.description ?: "戏法 - 可以任意施放，不消耗魔力"
            val details = cantrip?.let { buildSpellDetail(it) } ?: ""
            result.add(
                DisplaySkill(
                    name = name,
                    description = desc,
                    level = 0,
                    uses = "无限",
                    type = SkillDisplayType.CANTRIP,
                    detail = details
                )
            )
        }

        // 已知的 1~3 环法术
        val allLevelSpells = SpellData.level1Spells + SpellData.level2Spells + SpellData.level3Spells
        // spellsKnown maps a level key string to a list of spell names. Names are looked up only
        // in the level 1–3 tables, so any other name keeps the generic description and blank
        // detail.
        data?.spellsKnown?.forEach { (level, names) ->
            names.forEach { name ->
                val spell = allLevelSpells.find { it.name == name }
                // An unmatched name under key "4" gets the description "4环法术", built from the raw
                // key rather than the parsed level.
                val desc = spell?.description ?: "${level}环法术"
                val details = spell?.let { buildSpellDetail(it) } ?: ""
                // Row level comes from the key: "2" gives 2, and a non-numeric key such as "two"
                // gives 1.
                result.add(
                    DisplaySkill(
                        name = name,
                        description = desc,
                        level = level.toIntOrNull() ?: 1,
                        uses = "",
                        type = SkillDisplayType.SPELL,
                        detail = details
                    )
                )
            }
        }

        // 结果仍为空时，再次按 spellsKnown 构建
        if (result.isEmpty() && data != null) {
            data.spellsKnown?.forEach { (level, names) ->
                names.forEach { name ->
                    val spell = allLevelSpells.find { it.name == name }
                    val desc = spell?.description ?: "${level}环法术"
                    val details = spell?.let { buildSpellDetail(it) } ?: ""
                    result.add(
                        DisplaySkill(
                            name = name,
                            description = desc,
                            level = level.toIntOrNull() ?: 1,
                            uses = "",
                            type = SkillDisplayType.SPELL,
                            detail = details
                        )
                    )
                }
            }
        }

        result
    } catch (e: Exception) {
        // Parsing failure yields no spells at all, so the cantrip and spell sections are then
        // omitted from the dialog.
        emptyList()
    }
}

/** 构建法术详情文本 */
private fun buildSpellDetail(spell: Spell): String {
    // Lines are written in a fixed order: casting time, range, duration, components, optional
    // material, optional higher-level text. trimEnd drops the newline after the last line.
    // SkillRow's cantrip badge reads the first line by its "施法时间:" prefix and ": " separator, so
    // changing that label or separator changes the badge.
    return buildString {
        appendLine("施法时间: ${spell.castingTime}")
        appendLine("射程: ${spell.range}")
        appendLine("持续时间: ${spell.duration}")
        // Each component is rendered with toString and joined with ", ". An empty components list
        // still writes the label with nothing after it.
        val components = spell.components.joinToString(", ") { it.toString() }
        appendLine("成分: $components")
        // The material line is written only when the material text is present and not blank.
        spell.materialComponent?.let { if (it.isNotBlank()) appendLine("材料: $it") }
        if (spell.atHigherLevels.isNotBlank()) {
            appendLine("升环效果: ${spell.atHigherLevels}")
        }
    }.trimEnd()
}

/**
 * Keeps every physical skill whose class list is empty or contains the character's class by exact
 * string match. Each skill maps to a row with no detail. The shown description prefers
 * uiDescription when it is not blank, and the level is raised to at least 1, so a level 0 skill
 * shows "身躯 1环".
 */
private fun getPhysicalSkillsForCharacter(character: DndCharacter?): List<DisplaySkill> {
    if (character == null) return emptyList()
    return PhysicalSkillData.allPhysicalSkills
        .filter { skill ->
            // 如果技能指定了职业限制，只显示匹配的
            skill.classes.isEmpty() || skill.classes.any { it == character.characterClass }
        }
        .map { skill ->
            DisplaySkill(
                name = skill.name,
                description = skill.uiDescription.ifBlank { skill.description },
                level = skill.level.coerceAtLeast(1),
                uses = skill.costDisplay,
                type = SkillDisplayType.PHYSICAL_SKILL,
                detail = ""
            )
        }
}

/**
 * Shows every cooldown ability available to the character's class whose levelRequired is at most
 * the character level. Each row pairs the static definition with any saved cooldown entry matched
 * by skill id.
 */
private fun getCooldownAbilitiesForCharacter(character: DndCharacter?): List<DisplaySkill> {
    if (character == null) return emptyList()

    // 获取所有冷却能力定义
    val allCooldowns = CoolDownAbilityData.allCoolDowns

    // 解析角色的冷却状态
    val cooldownEntries = try {
        // Blank or null cooldownsJson means no saved state, so every ability shows its full
        // default uses.
        val list = if (!character.cooldownsJson.isNullOrBlank()) {
            Gson().fromJson<List<CooldownEntry>>(
                character.cooldownsJson,
                object : TypeToken<List<CooldownEntry>>() {}.type
            )
        } else emptyList()
        // associateBy keeps the last entry for a repeated skillId. A JSON literal null makes list
        // null, and the resulting exception lands in the catch below.
        list.associateBy { it.skillId }
    } catch (e: Exception) {
        // Malformed JSON is treated like no saved state rather than hiding the abilities.
        emptyMap()
    }

    // 过滤：只返回分配到当前职业且等级达标的
    return allCooldowns
        .filter { ability ->
            ability.classes.isEmpty() || ability.classes.any { it == character.characterClass }
        }
        .filter { ability ->
            character.level >= ability.levelRequired
        }
        .map { ability ->
            val entry = cooldownEntries[ability.id]
            // Without a saved entry the ability counts as fully charged: remaining and maximum
            // both come from ability.maxUses.
            val remaining = entry?.remaining ?: ability.maxUses
            val maxUses = entry?.maxUses ?: ability.maxUses
            // An entry with remaining 2 and maxUses 3 shows "2/3次". Remaining 0 or below shows
            // "已用完". No entry with maxUses 1 shows "1/1次".
            val usesDisplay = if (remaining <= 0) "已用完" else "${remaining}/${maxUses}次"
            // Detail is always non-blank because it starts with the recovery label, so every
            // cooldown row has a toggle. long_rest, short_rest and 7_days map to Chinese labels;
            // any other recoverOn value is shown as is. The level field holds levelRequired, which
            // feeds the badge.
            DisplaySkill(
                name = ability.name,
                description = ability.uiDescription.ifBlank { ability.description },
                level = ability.levelRequired,
                uses = usesDisplay,
                type = SkillDisplayType.COOLDOWN_ABILITY,
                detail = "回复方式: ${when(ability.recoverOn) { "long_rest"->"长休"; "short_rest"->"短休"; "7_days"->"每7天"; else->ability.recoverOn }}"
            )
        }
}

/**
 * Decides whether a feat's prerequisite text is met by the character's ability scores. "无" or
 * blank text always passes. Text naming no recognised ability also passes, so spell or other
 * non-score prerequisites count as met.
 */
fun isFeatActive(feat: Feat, character: DndCharacter): Boolean {
    val prereq = feat.prerequisites
    if (prereq == "无" || prereq.isBlank()) return true

    // 检查各属性前置要求
    val strMatch = Regex("力量\\s*(\\d+)").find(prereq)
    // Abilities are checked in the order strength, dexterity, constitution, intelligence, wisdom,
    // charisma, and the first one found decides the result. For text naming both strength 13 and
    // dexterity 13, only strength is compared. Whitespace between the ability name and the number
    // is allowed.
    if (strMatch != null) {
        // The digits captured by the pattern are compared with >=, so "力量 13" passes a character
        // with strength 13 or higher.
        val req = strMatch.groupValues[1].toInt()
        return character.strength >= req
    }
    val dexMatch = Regex("敏捷\\s*(\\d+)").find(prereq)
    if (dexMatch != null) {
        val req = dexMatch.groupValues[1].toInt()
        return character.dexterity >= req
    }
    val conMatch = Regex("体质\\s*(\\d+)").find(prereq)
    if (conMatch != null) {
        val req = conMatch.groupValues[1].toInt()
        return character.constitution >= req
    }
    val intMatch = Regex("智力\\s*(\\d+)").find(prereq)
    if (intMatch != null) {
        val req = intMatch.groupValues[1].toInt()
        return character.intelligence >= req
    }
    val wisMatch = Regex("感知\\s*(\\d+)").find(prereq)
    if (wisMatch != null) {
        val req = wisMatch.groupValues[1].toInt()
        return character.wisdom >= req
    }
    val chaMatch = Regex("魅力\\s*(\\d+)").find(prereq)
    if (chaMatch != null) {
        val req = chaMatch.groupValues[1].toInt()
        return character.charisma >= req
    }

    // 法术等复杂前置，默认通过
    return true
}

/**
 * 解析熟练技能 JSON
 */
fun getSkillProficiencies(character: DndCharacter): List<String> {
    // Turns the JSON array of skill ids into display names via SkillData.getSkillNameCn. Blank
    // JSON, a JSON null or any parse exception gives an empty list.
    return try {
        val json = character.skillProficienciesJson
        // This return leaves the whole function, not just the try expression, so blank JSON never
        // reaches Gson.
        if (json.isNullOrBlank()) return emptyList()
        val gson = Gson()
        val type = object : TypeToken<List<String>>() {}.type
        val skillIds = gson.fromJson<List<String>>(json, type) ?: emptyList()
        // Duplicates are removed by id before mapping, so ["a","a","b"] yields two names. Two
        // different ids with the same name would still both appear.
        skillIds.distinct().map { SkillData.getSkillNameCn(it) }
    } catch (e: Exception) {
        emptyList()
    }
}

/**
 * 熟练加值规则卡片：显示加值和适用技能
 */
@Composable
internal fun ProficiencyCard(bonus: Int, skills: List<String>) {
    // The bonus line is always shown, even with no skills. The divider and the "、"-joined skill
    // list appear only when the list is non-empty.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.tertiaryContainer.copy(alpha = 0.3f)
        )
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(
                text = "在以下检定时获得+${bonus}加值:",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            if (skills.isNotEmpty()) {
                Spacer(modifier = Modifier.height(6.dp))
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    text = skills.joinToString("、"),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

/**
 * 专长卡片：前置条件不满足时显示为失效
 */
@Composable
internal fun FeatCard(feat: Feat, active: Boolean) {
    var expanded by remember { mutableStateOf(false) }

    // Active feats use the primary tint and inactive ones a faint error tint; the caller supplies
    // active, for example from isFeatActive.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (active) {
                MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.2f)
            } else {
                MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.15f)
            }
        )
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // An inactive feat's title gets a warning prefix, an inactive suffix and the error
                // colour, so its state is visible while collapsed.
                Text(
                    text = if (active) "✅ ${feat.name}" else "⚠️ ${feat.name}（失效）",
                    style = MaterialTheme.typography.titleSmall.copy(
                        color = if (active) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.error,
                        fontWeight = FontWeight.Medium
                    ),
                    modifier = Modifier.weight(1f)
                )
                // Unlike SkillRow, the toggle is always present because every feat has a
                // description to expand.
                IconButton(
                    onClick = { expanded = !expanded },
                    modifier = Modifier.size(24.dp)
                ) {
                    Icon(if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore, contentDescription = "展开", modifier = Modifier.size(16.dp))
                }
            }
            if (expanded) {
                Spacer(modifier = Modifier.height(6.dp))
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    text = feat.description,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = if (active) 0.8f else 0.5f)
                )
                // Inactive feats show their full prerequisite text as the reason; no attempt is
                // made to isolate which ability failed.
                if (!active) {
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = "失效原因: ${feat.prerequisites}",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.error
                    )
                }
                // Benefits are listed in their stored order, each on its own bulleted line. They
                // dim to alpha 0.5 when the feat is inactive, against 0.8 when active.
                for (benefit in feat.benefits) {
                    Spacer(modifier = Modifier.height(2.dp))
                    Text(
                        text = "• $benefit",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = if (active) 0.8f else 0.5f)
                    )
                }
            }
        }
    }
}

/**
 * 演示用预览
 */
@Composable
fun StorySkillsDialogPreview() {
    // With a null character every list builder returns empty, so the preview shows the header and
    // close button over an empty list.
    GalderenTheme {
        StorySkillsDialog(character = null, onDismiss = {})
    }
}

/**
 * 获取角色的进阶职业
 */
fun getSubclassForCharacter(character: DndCharacter): Subclass? {
    // Finds the class by exact name, then the subclass by exact name within it. It returns null if
    // either lookup fails or the character's subclass field matches nothing.
    val charClass = ClassData.allClasses.find { it.name == character.characterClass }
    return charClass?.subclasses?.find { it.name == character.subclass }
}

/**
 * 解析战技 JSON 列表
 */
fun parseManeuversJson(json: String): List<String> {
    // Decodes a JSON array of maneuver names and trims each. A JSON null or a parse exception
    // gives an empty list.
    return try {
        val gson = Gson()
        val type = object : TypeToken<List<String>>() {}.type
        gson.fromJson<List<String>>(json, type)?.map { it.trim() } ?: emptyList()
    } catch (e: Exception) {
        emptyList()
    }
}

/**
 * 进阶职业卡片：展开后显示已达到等级的特性
 */
@Composable
fun SubclassCard(subclass: Subclass, level: Int) {
    // Collapsed, the card shows at most two lines of the subclass description. Expanded, it shows
    // the full description plus the features the character has reached.
    var expanded by remember { mutableStateOf(false) }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.tertiaryContainer.copy(alpha = 0.3f)
        )
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // maxLines switches between 2 and unlimited with the same flag that reveals the
                // feature list.
                Text(
                    text = subclass.description,
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = if (expanded) Int.MAX_VALUE else 2,
                    style = MaterialTheme.typography.bodySmall
                )
                IconButton(
                    onClick = { expanded = !expanded },
                    modifier = Modifier.size(24.dp)
                ) {
                    Icon(if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore, contentDescription = "展开", modifier = Modifier.size(16.dp))
                }
            }
            if (expanded) {
                Spacer(modifier = Modifier.height(6.dp))
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                Spacer(modifier = Modifier.height(6.dp))
                for (feature in subclass.features) {
                    // Only features whose level is at most the given level are listed. With level
                    // 5, a level 3 feature appears and a level 6 feature stays hidden, keeping
                    // stored order.
                    if (feature.level <= level) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 2.dp),
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            Text(
                                text = "${feature.name}",
                                modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Medium)
                            )
                            // The uses text sits right-aligned beside the name and is omitted when
                            // blank, so the name takes the full width.
                            if (feature.uses.isNotBlank()) {
                                Text(
                                    text = feature.uses,
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.primary
                                )
                            }
                        }
                        Text(
                            text = feature.description,
                            modifier = Modifier.padding(start = 8.dp, bottom = 4.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        }
    }
}

/**
 * 战斗风格卡片：显示中文名和说明
 */
@Composable
fun FightingStyleCard(styleName: String) {
    // The id is translated first and the description is then looked up by the translated Chinese
    // name. A new style must therefore be added to both translateFightingStyle and
    // getFightingStyleInfo.
    val chineseName = translateFightingStyle(styleName)
    val styleInfo = getFightingStyleInfo(chineseName)

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.2f)
        )
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(
                text = chineseName,
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium)
            )
            // An unknown style id passes through untranslated, finds no description, and the card
            // shows only the name.
            if (styleInfo.isNotBlank()) {
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = styleInfo,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

/** 战斗风格 ID 转中文名，未知 ID 原样返回 */
private fun translateFightingStyle(styleId: String): String {
    // Maps stored style ids to Chinese display names; the match is exact and case-sensitive.
    return when (styleId) {
        "protection" -> "保护"
        "archery" -> "箭术"
        "two_weapon" -> "双武器战斗"
        "defense" -> "防御"
        "dueling" -> "对决"
        "great_weapon" -> "巨武器战斗"
        else -> styleId
    }
}

private fun getFightingStyleInfo(styleName: String): String {
    // Descriptions are keyed by Chinese display names, not ids. Two names share the protection
    // text, and any other name returns blank.
    return when (styleName) {
        "守护", "保护" -> "着装护甲时，用一个反应将攻击检定转为劣势。"
        "对决" -> "单手持用一把近战武器，且没有其他武器时，该武器伤害掷骰获得 +2 加值。"
        "双武器战斗" -> "双持武器战斗时，可以将属性调整值加到副手武器伤害上。"
        "防御" -> "着装护甲时，AC 获得 +1 加值。"
        "箭术" -> "使用远程武器进行攻击检定时获得 +2 加值。"
        "巨武器战斗" -> "双手持用一把近战武器进行攻击的伤害掷骰中，若掷出 1 或 2，可重掷。"
        else -> ""
    }
}

/**
 * 战技卡片：显示战技名和详细说明
 */
@Composable
fun ManeuverCard(name: String) {
    // Shows a maneuver name with a fixed badge. The toggle appears only when getManeuverInfo knows
    // the trimmed name, so unknown maneuvers render as a plain, non-expandable card.
    var expanded by remember { mutableStateOf(false) }
    val trimmedName = name.trim()
    // The name is trimmed before display and lookup, so stray spaces from stored JSON neither show
    // nor break the match.
    val info = getManeuverInfo(trimmedName)
    val hasDetail = info.isNotBlank()

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.2f)
        )
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = trimmedName,
                        style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium)
                    )
                    Surface(
                        modifier = Modifier.wrapContentSize(),
                        shape = RoundedCornerShape(4.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant
                    ) {
                        Text(
                            text = "战技",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
                        )
                    }
                }
                // Without a description there is no toggle, and expanded can never become true for
                // this card.
                if (hasDetail) {
                    IconButton(
                        onClick = { expanded = !expanded },
                        modifier = Modifier.size(24.dp)
                    ) {
                        Icon(if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore, contentDescription = "展开", modifier = Modifier.size(16.dp))
                    }
                }
            }
            if (expanded && hasDetail) {
                Spacer(modifier = Modifier.height(6.dp))
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    text = info,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.8f),
                    lineHeight = MaterialTheme.typography.bodySmall.lineHeight
                )
            }
        }
    }
}

/**
 * 获取战技说明
 */
fun getManeuverInfo(name: String): String {
    // Matches the trimmed name exactly against the known maneuver names. Anything else returns
    // blank, which ManeuverCard treats as having no detail.
    return when (name.trim()) {
        "指挥官奇袭" -> "放弃一次攻击并消耗1个战技骰，让队友用反应进行一次武器攻击，伤害附加战技骰。"
        "反击" -> "目标对你攻击失手时，消耗1个战技骰用反应反击，命中附加战技骰伤害。"
        "格挡" -> "受到近战攻击伤害时，消耗1个战技骰用反应减伤，减伤值=战技骰+敏捷调整值。"
        "鼓舞" -> "消耗1个战技骰，给队友战技骰+魅力调整值的临时生命值。"
        "恐吓攻击" -> "消耗1个战技骰，攻击命中后目标需感知豁免，失败则恐慌至你下回合结束。"
        "扰乱攻击" -> "消耗1个战技骰，攻击命中后目标对除你外的目标攻击劣势，持续至你下回合开始。"
        "战术评估" -> "消耗1个战技骰，进行调查、历史或洞悉检定时加入战技骰结果。"
        "推撞攻击" -> "消耗1个战技骰，攻击命中后目标需力量豁免，失败则被推开15尺。"
        "横扫攻击" -> "消耗1个战技骰，攻击命中后对5尺内另一敌人造成战技骰伤害。"
        "灵巧步法" -> "移动时获得10尺额外速度，执行回避动作时AC加入1d8。"
        "突刺攻击" -> "消耗1个战技骰，本回合近战攻击范围+5尺，命中附加战技骰伤害。"
        "精准打击" -> "消耗1个战技骰，攻击检定加入1d8。"
        "绊倒攻击" -> "消耗1个战技骰，攻击命中后目标需力量豁免，失败则倒地。"
        "缴械攻击" -> "消耗1个战技骰，攻击命中后目标需力量豁免，失败则掉落手中武器。"
        "诡诈攻击" -> "消耗1个战技骰和附赠动作，对5尺内敌人虚晃一击，本回合下次攻击有优势，命中附加战技骰伤害。"
        "诱饵攻击" -> "消耗1个战技骰，攻击命中后目标对你的攻击劣势，持续至你下回合结束。"
        "闪避攻击" -> "消耗1个战技骰，攻击命中后本回合移动不触发该目标的借机攻击。"
        "闪避步伐" -> "移动时消耗1个战技骰，掷骰结果加入AC直到本回合移动结束。"
        else -> ""
    }
}
