package com.galderen.ai.ui.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.Modifier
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
        item { CantripsHeader(cantrips) }
        items(cantrips) { skill ->
            CantripItem(skill)
        }
        // The trailing gap is added only with a non-empty section, so skipped sections leave no
        // blank space.
        item { Spacer(modifier = Modifier.height(8.dp)) }
    }
    
    // Магические способности (заклинания)
    if (leveledSpells.isNotEmpty()) {
        item { LeveledSpellsHeader(leveledSpells) }
        items(leveledSpells) { skill ->
            SpellItem(skill)
        }
        item { Spacer(modifier = Modifier.height(8.dp)) }
    }
    
    // Физические способности
    if (physicalSkills.isNotEmpty()) {
        item { PhysicalSkillsHeader(physicalSkills) }
        items(physicalSkills) { skill ->
            PhysicalItem(skill)
        }
        item { Spacer(modifier = Modifier.height(8.dp)) }
    }
    
    // Способности с кулдауном
    if (cooldownAbilities.isNotEmpty()) {
        item { CooldownHeader(cooldownAbilities) }
        items(cooldownAbilities) { skill ->
            CooldownItem(skill)
        }
        item { Spacer(modifier = Modifier.height(8.dp)) }
    }
    
    // Черты класса
    if (classFeatures.isNotEmpty()) {
        item { ClassFeaturesHeader(classFeatures) }
        items(classFeatures) { skill ->
            ClassFeatureItem(skill)
        }
        item { Spacer(modifier = Modifier.height(8.dp)) }
    }
    
    // Расовые черты
    if (racialTraits.isNotEmpty()) {
        item { RacialTraitsHeader(racialTraits) }
        items(racialTraits) { skill ->
            RacialTraitItem(skill)
        }
    }
    
    // Skill Proficiencies
    character?.let { char ->
        val allSkills = getSkillProficiencies(char)
        // Unlike the sections above, this block is added for any non-null character, even when
        // allSkills is empty.
        item { Spacer(modifier = Modifier.height(8.dp)) }
        item { SkillProficiencies(char, allSkills) }
    }
    
    // Feat Details
    character?.let { char ->
        val featId = char.featId
        if (!featId.isNullOrBlank()) {
            // An id with no matching entry in FeatData.allFeats drops the whole feat section,
            // spacer included, without an error.
            val feat = FeatData.allFeats.find { it.id == featId }
            if (feat != null) {
                // Activity is computed once when the list is built, so FeatDetails shows it as of
                // that build.
                val isActive = isFeatActive(feat, char)
                item { Spacer(modifier = Modifier.height(8.dp)) }
                item { FeatDetails(feat, isActive) }
            }
        }
    }
    
    // Subclass Details
    character?.let { char ->
        if (!char.subclass.isNullOrBlank()) {
            val subclassData = getSubclassForCharacter(char)
            if (subclassData != null) {
                item { SubclassHeader(char) }
                item { SubclassDetails(subclassData, char) }
            }
        }
    }
    
    // Fighting Style Details
    character?.let { char ->
        if (!char.fightingStyle.isNullOrBlank()) {
            item { Spacer(modifier = Modifier.height(8.dp)) }
            item { FightingStyleDetails(char) }
        }
    }
    
    // Maneuvers
    character?.maneuversJson?.let { json ->
        if (!json.isNullOrBlank()) {
            // Parsing runs each time this builder is invoked, not inside item composition, so it
            // is not cached between list rebuilds.
            val maneuvers = parseManeuversJson(json)
            if (maneuvers.isNotEmpty()) {
                item { ManeuversHeader(maneuvers) }
                // Lazy list keys must be unique, so a duplicate maneuver in the parsed list makes
                // Compose throw when the list is laid out.
                items(maneuvers, key = { it }) { maneuver ->
                    ManeuverItem(maneuver)
                }
            }
        }
    }
}
