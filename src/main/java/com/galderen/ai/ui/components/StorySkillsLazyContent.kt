/*
 * Builds the content of a lazy list for the story skills dialog by returning a `LazyListScope`
 * extension lambda, which the caller runs inside a lazy list. Each non-empty skill list adds a
 * header item, one row per skill, and usually a trailing spacer. The proficiency, feat, subclass,
 * fighting style and maneuver sections then follow in a fixed order, and they appear only when a
 * character is passed. Values such as proficiencies, the feat lookup and the parsed maneuvers are
 * computed each time the lambda runs, not inside the item composables.
 */
package com.galderen.ai.ui.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galderen.ai.data.local.entity.DndCharacter
import com.galderen.ai.dnd.data.FeatData

/**
 * Lazy content builder for the story skills dialog sections.
 */
internal fun StorySkillsLazyContent(
    cantrips: List<DisplaySkill>,
    leveledSpells: List<DisplaySkill>,
    physicalSkills: List<DisplaySkill>,
    cooldownAbilities: List<DisplaySkill>,
    classFeatures: List<DisplaySkill>,
    racialTraits: List<DisplaySkill>,
    character: DndCharacter? = null
): LazyListScope.() -> Unit = {
    // Магические способности (заговоры)
    if (cantrips.isNotEmpty()) {
        // For 3 cantrips this section adds 5 items: the header, 3 skill rows and a spacer.
        item { CantripsHeader(cantrips) }
        // `SkillItemContent` returns an item lambda, which is invoked here with the current
        // `LazyItemScope` and the row index.
        items(cantrips.size) { index ->
            SkillItemContent(cantrips)(this, index)
        }
        item { Spacer(modifier = Modifier.height(8.dp)) }
    }
    
    // Магические способности (заклинания)
    if (leveledSpells.isNotEmpty()) {
        item { SpellsTitleItem(leveledSpells)(this) }
        items(leveledSpells.size) { index ->
            SkillItemContent(leveledSpells)(this, index)
        }
        item { Spacer(modifier = Modifier.height(8.dp)) }
    }
    
    // Физические способности
    if (physicalSkills.isNotEmpty()) {
        item { PhysicalSkillsTitleItem(physicalSkills)(this) }
        items(physicalSkills.size) { index ->
            SkillItemContent(physicalSkills)(this, index)
        }
        item { Spacer(modifier = Modifier.height(8.dp)) }
    }
    
    // Способности с кулдауном
    if (cooldownAbilities.isNotEmpty()) {
        item { CooldownTitleItem(cooldownAbilities)(this) }
        items(cooldownAbilities.size) { index ->
            SkillItemContent(cooldownAbilities)(this, index)
        }
        item { Spacer(modifier = Modifier.height(8.dp)) }
    }
    
    // Черты класса
    if (classFeatures.isNotEmpty()) {
        item { ClassFeaturesTitleItem(classFeatures)(this) }
        items(classFeatures.size) { index -> SkillItemContent(classFeatures)(this, index) }
        item { Spacer(modifier = Modifier.height(8.dp)) }
    }
    
    // Расовые черты
    if (racialTraits.isNotEmpty()) {
        // Racial traits get no trailing spacer, because each character section below that wants a
        // gap adds its own leading spacer.
        item { RacialTraitsHeader(racialTraits) }
        items(racialTraits.size) { index -> SkillItemContent(racialTraits)(this, index) }
    }
    
    // Skill Proficiencies
    character?.let { char ->
        val allSkills = getSkillProficiencies(char)
        // Proficiencies are computed once per run of the builder, before the item is emitted.
        item { Spacer(modifier = Modifier.height(8.dp)) }
        item { ProficiencyCard(char.proficiencyBonus, allSkills) }
    }
    
    // Feat Details
    character?.let { char ->
        val featId = char.featId
        // A null or blank feat id skips the whole feat section.
        if (!featId.isNullOrBlank()) {
            // If no feat in `FeatData.allFeats` matches the id, nothing is shown, not even the
            // spacer.
            val feat = FeatData.allFeats.find { it.id == featId }
            if (feat != null) {
                val isActive = isFeatActive(feat, char)
                item { Spacer(modifier = Modifier.height(8.dp)) }
                item { FeatCard(feat, isActive) }
            }
        }
    }
    
    // Subclass Details
    character?.let { char ->
        if (!char.subclass.isNullOrBlank()) {
            // The subclass section appears only when the subclass name is set and
            // `getSubclassForCharacter` resolves data for it, and it has no leading spacer.
            val subclassData = getSubclassForCharacter(char)
            if (subclassData != null) {
                item { SubclassTitleItem(char)(this) }
                item { SubclassCardItem(subclassData, char)(this) }
            }
        }
    }
    
    // Fighting Style Details
    character?.let { char ->
        if (!char.fightingStyle.isNullOrBlank()) {
            item { Spacer(modifier = Modifier.height(8.dp)) }
            item { FightingStyleItem(char)(this) }
        }
    }
    
    // Maneuvers
    character?.maneuversJson?.let { json ->
        if (!json.isNullOrBlank()) {
            // `maneuversJson` is already non-null here, so the blank check above only filters out
            // empty text.
            val maneuvers = parseManeuversJson(json)
            if (maneuvers.isNotEmpty()) {
                item { ManeuversTitleItem(maneuvers)(this) }
                // Compose requires keys that are unique within the list, so `ManeuverKeyMapper`
                // must give each parsed maneuver a distinct key.
                items(
                    maneuvers.size,
                    key = { index -> ManeuverKeyMapper(maneuvers[index]) }
                ) { index ->
                    ManeuverItemContent(maneuvers)(this, index)
                }
            }
        }
    }
}

/** 戏法分区标题（与其他分区标题同样式） */
@Composable
private fun CantripsHeader(cantrips: List<DisplaySkill>) {
    // The header text shows the list size, and the spacer after it is emitted inside the same lazy
    // item.
    Text("\uD83D\uDD2E 戏法 (${cantrips.size}个)", style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Medium))
    Spacer(Modifier.height(8.dp))
}

/** 种族特性分区标题 */
@Composable
private fun RacialTraitsHeader(racialTraits: List<DisplaySkill>) {
    Text("\uD83E\uDDEC 种族特性 (${racialTraits.size}个)", style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Medium))
    Spacer(Modifier.height(8.dp))
}
