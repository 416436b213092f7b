package com.galderen.ai.dnd

import com.galderen.ai.data.local.entity.DndCharacter
import com.galderen.ai.dnd.ai.DndAiService
import com.galderen.ai.dnd.data.ChoiceRequest
import com.galderen.ai.dnd.data.Feat
import com.galderen.ai.dnd.data.StorySeed
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.StateFlow

@Singleton
class DndChatHandler @Inject constructor(
    private val dollCharacterName: StateFlow<String>,
    private val dollCharacter: StateFlow<DndCharacter>
) {
    /**
     * 会话状态类
     */
    private data class CharacterCreationState(
        var creationMethod: String? = null,
        var isForDoll: Boolean = false,
        var selectedRace: String? = null,
        var selectedClass: String? = null,
        var selectedBackground: String? = null,
        var selectedGender: String? = null,
        var selectedAge: Int = 0,
        var characterName: String? = null,
        var playerGoal: String? = null,
        var playerGoalType: String? = null,
        var parsedStoryPreference: DndAiService.ParsedPreferenceResult? = null,
        var abilityScores: MutableMap<String, Int> = mutableMapOf(),
        var availablePoints: Int = 0,
        var selectedStoryType: String? = null,
        var storyDescription: String? = null,
        var storySeeds: List<StorySeed>? = null,
        var selectedSeed: StorySeed? = null,
        var selectedRaceGroup: String? = null,
        var selectedSubrace: String? = null,
        var selectedClassId: String? = null,
        var selectedSubclass: String? = null,
        var selectedSubclassConfirmed: Boolean = false,
        var selectedFeat: String? = null,
        var selectedFeatConfirmed: Boolean = false,
        var currentRaceOptions: List<String>? = null,
        var selectedRaceForDetail: String? = null,
        var currentClassOptions: List<String>? = null,
        var selectedClassForDetail: String? = null,
        var currentBackgroundOptions: List<String>? = null,
        var selectedBackgroundForDetail: String? = null,
        // Doll world data
        var dollRole: String? = null,
        var dollCharacter: DndCharacter? = null,
        var dollCharacterRace: String? = null,
        var dollCharacterClass: String? = null,
        var dollCharacterName: String? = null,
        // Doll attribute allocation (template)
        var dollStrength: Int = 0, var dollDexterity: Int = 0, var dollConstitution: Int = 0,
        var dollIntelligence: Int = 0, var dollWisdom: Int = 0, var dollCharisma: Int = 0,
        var dollRemainingPoints: Int = 0,
        // Doll visual
        var dollAvatarUrl: String? = null,
        var avatarUrl: String? = null,
        var dollSpellcastingJson: String? = null,
        var dollInventoryJson: String? = null,
        var dollSelectedBackground: String? = null,
        var dollSelectedSubclass: String? = null,
        // User's saved creation data
        var userSavedRace: String? = null,
        var userSavedClass: String? = null,
        var userSavedBackground: String? = null,
        var userSavedGender: String? = null,
        var userSavedAge: Int = 0,
        var userSavedFeat: String? = null,
        var userSavedFightingStyle: String? = null,
        var userSavedManeuvers: MutableList<String> = mutableListOf(),
        var userSavedName: String? = null,
        var userSavedAbilityScores: MutableMap<String, Int> = mutableMapOf(),
        var userHasBackup: Boolean = false,
        // Story goal
        var storyGoal: StoryGoal? = null,
        // --- Sub-step batch selection state ---
        var pendingSubSteps: List<ChoiceRequest>? = null,
        var currentSubStepIndex: Int = 0,
        var completedSubSteps: MutableSet<String> = mutableSetOf(),
        // Dependency gate
        var raceSubStepsCompleted: Boolean = false,
        var classSubStepsCompleted: Boolean = false,
        var backgroundSubStepsCompleted: Boolean = false,
        // Skill & spell accumulated selections
        var selectedCantrips: MutableList<String> = mutableListOf(),
        var selectedSpells: MutableMap<Int, MutableList<String>> = mutableMapOf(),
        var selectedSkills: MutableList<String> = mutableListOf(),
        var selectedTools: List<String>? = null,
        var selectedLanguages: MutableList<String> = mutableListOf(),
        var selectedFightingStyle: String? = null,
        var completedCantrips: List<String>? = null,
        var completedSpells: Map<Int, List<String>>? = null,
        var selectedMetamagics: List<String>? = null,
        var selectedManeuvers: MutableList<String> = mutableListOf(),
        // Extended user backup
        var userSavedCantrips: MutableList<String> = mutableListOf(),
        var userSavedSpells: MutableMap<Int, MutableList<String>> = mutableMapOf(),
        var userSavedSkills: MutableList<String> = mutableListOf(),
        var userSavedLanguages: MutableList<String> = mutableListOf(),
    ) {
        // This is recomputed from abilityScores on every read, so increase and decrease never
        // store a balance. It can go negative if availablePoints is lowered below what is already
        // spent.
        val remainingPoints: Int get() {
            val used = calculateUsedPoints()
            return availablePoints - used
        }

        fun calculateUsedPoints(): Int {
            // Point-buy cost per score: 8 costs 0 and each step up costs more, up to 9 at 15.
            // Scores below 8 cost 0, and scores above 15 still cost 9. For example,
            // 15,14,13,12,10,8 costs 9+7+5+4+2+0 = 27. Abilities missing from the map add nothing.
            return abilityScores.values.sumOf { value ->
                when {
                    value >= 15 -> 9
                    value == 14 -> 7
                    value == 13 -> 5
                    value == 12 -> 4
                    value == 11 -> 3
                    value == 10 -> 2
                    value == 9 -> 1
                    value == 8 -> 0
                    else -> 0
                }
            }
        }

        fun increaseAbility(ability: String): Boolean {
            val current = abilityScores[ability] ?: 10
            // Scores never rise above 15 through this path.
            if (current >= 15) return false
            val cost = when {
                // These costs match the table differences: 13→14 is 7-5 and 14→15 is 9-7. Every
                // other step is 1.
                current == 13 || current == 14 -> 2
                else -> 1
            }
            return if (remainingPoints >= cost) {
                abilityScores[ability] = current + 1
                true
            } else false
        }

        fun decreaseAbility(ability: String): Boolean {
            val current = abilityScores[ability] ?: 10
            // Lowering needs no refund bookkeeping, because remainingPoints is derived.
            if (current <= 8) return false
            abilityScores[ability] = current - 1
            return true
        }

        fun resetAbilities() {
            abilityScores.clear()
            // All six at 10 already spend 12 points (6 × 2) against availablePoints.
            abilityScores.putAll(mapOf("strength" to 10, "dexterity" to 10, "constitution" to 10,
                "intelligence" to 10, "wisdom" to 10, "charisma" to 10))
        }

        /** 保存用户亲自创建的核心选择数据 */
        fun saveUserCreationData() {
            userSavedRace = selectedRace
            userSavedClass = selectedClass
            userSavedBackground = selectedBackground
            userSavedGender = selectedGender
            userSavedAge = selectedAge
            userSavedFeat = selectedFeat
            userSavedFightingStyle = selectedFightingStyle
            // The code clears and refills the backup instead of assigning the list, so later edits
            // to selectedManeuvers don't change the backup.
            userSavedManeuvers.clear()
            userSavedManeuvers.addAll(selectedManeuvers)
            userSavedName = characterName
            // Ability scores are copied by content for the same reason.
            userSavedAbilityScores.clear()
            userSavedAbilityScores.putAll(abilityScores)
            // This flag marks that the userSaved fields hold a snapshot.
            userHasBackup = true
        }

        /** 保存用户亲自创建的全部数据 */
        fun saveUserCreationDataExtended() {
            // The core fields are saved first, then the spell, skill and language selections.
            saveUserCreationData()
            userSavedCantrips.clear()
            userSavedCantrips.addAll(selectedCantrips)
            userSavedSpells.clear()
            // Each level's list is copied, so the backup shares no inner list with selectedSpells.
            userSavedSpells.putAll(selectedSpells.mapValues { (_, v) -> v.toMutableList() })
            userSavedSkills.clear()
            userSavedSkills.addAll(selectedSkills)
            userSavedLanguages.clear()
            userSavedLanguages.addAll(selectedLanguages)
        }

        /** 检查某个子步骤类型是否已完成 */
        fun isCompleted(stepType: String): Boolean = completedSubSteps.contains(stepType)

        /** 检查是否有某技能熟练 */
        fun hasSkillProficiency(skill: String): Boolean = skill in selectedSkills

        /** 检查是否有某专长 */
        fun hasFeat(featId: String): Boolean = selectedFeat == featId

        /** 获取已选戏法 */
        fun listSelectedCantrips(): List<String> = selectedCantrips.toList()

        /** 获取某环已选法术 */
        fun getSelectedSpells(level: Int): List<String> = selectedSpells[level]?.toList() ?: emptyList()

        /** 检查是否有某战斗风格 */
        fun hasFightingStyle(style: String): Boolean = selectedFightingStyle == style

        // Unknown attribute names read as 10.
        fun getDollAttributeValue(attribute: String): Int = when (attribute) {
            "strength" -> dollStrength; "dexterity" -> dollDexterity
            "constitution" -> dollConstitution; "intelligence" -> dollIntelligence
            "wisdom" -> dollWisdom; "charisma" -> dollCharisma
            else -> 10
        }

        // Unknown attribute names are ignored.
        fun setDollAttributeValue(attribute: String, value: Int) {
            when (attribute) {
                "strength" -> dollStrength = value; "dexterity" -> dollDexterity = value
                "constitution" -> dollConstitution = value; "intelligence" -> dollIntelligence = value
                "wisdom" -> dollWisdom = value; "charisma" -> dollCharisma = value
            }
        }

        fun increaseDollAttribute(attribute: String): Boolean {
            val current = getDollAttributeValue(attribute)
            // Unlike the user's scores, the doll's balance is a stored counter, so cost and refund
            // must mirror each other. Only 8..15 can be raised, and raising 14 or 15 costs 2, so a
            // 15 can reach 16.
            val cost = when { current in 8..13 -> 1; current in 14..15 -> 2; else -> return false }
            if (dollRemainingPoints >= cost) { setDollAttributeValue(attribute, current + 1); dollRemainingPoints -= cost; return true }
            return false
        }

        fun decreaseDollAttribute(attribute: String): Boolean {
            val current = getDollAttributeValue(attribute)
            // Values of 8 or less are never lowered.
            if (current <= 8) return false
            val newVal = current - 1
            // The refund equals the cost of raising newVal, which undoes the matching increase
            // exactly. For example, 16→15 refunds 2 and 14→13 refunds 1. A drop that would land
            // above 15 is refused.
            val refund = when { newVal in 8..13 -> 1; newVal in 14..15 -> 2; else -> return false }
            setDollAttributeValue(attribute, newVal); dollRemainingPoints += refund; return true
        }

        fun resetDollAttributes() {
            dollStrength = 10; dollDexterity = 10; dollConstitution = 10
            dollIntelligence = 10; dollWisdom = 10; dollCharisma = 10
            // All six at 10 with 27 points to spend is the starting template. The balance is reset
            // here directly, not derived from the scores.
            dollRemainingPoints = 27
            // Reset carried-over doll fields
            dollSpellcastingJson = ""
            dollInventoryJson = ""
            dollSelectedBackground = ""
            dollSelectedSubclass = ""
        }

        /** 检查属性变化后专长是否仍然有效 */
        fun isFeatActiveForCurrentAttributes(feat: Feat): Boolean {
            val prereq = feat.prerequisites
            // The literal 无 or a blank prerequisite means the feat has no requirement.
            if (prereq == "无" || prereq.isBlank()) return true
            // A missing score is read as 10, the same default increaseAbility uses.
            val strValue1 = abilityScores["strength"] ?: 10
            val dexValue1 = abilityScores["dexterity"] ?: 10
            val conValue1 = abilityScores["constitution"] ?: 10
            val intVal1 = abilityScores["intelligence"] ?: 10
            val wisVal1 = abilityScores["wisdom"] ?: 10
            val chaVal1 = abilityScores["charisma"] ?: 10
            return when {
                // Only the first ability named in the prerequisite text is checked, in the order
                // strength, dexterity, constitution, intelligence, wisdom, charisma. A later
                // ability in the same text is ignored, and text naming none counts as met. For
                // example, "力量 13" with strength 12 returns false.
                Regex("力量\\s*(\\d+)").find(prereq) != null -> strValue1 >= Regex("力量\\s*(\\d+)").find(prereq)!!.groupValues[1].toInt()
                Regex("敏捷\\s*(\\d+)").find(prereq) != null -> dexValue1 >= Regex("敏捷\\s*(\\d+)").find(prereq)!!.groupValues[1].toInt()
                Regex("体质\\s*(\\d+)").find(prereq) != null -> conValue1 >= Regex("体质\\s*(\\d+)").find(prereq)!!.groupValues[1].toInt()
                Regex("智力\\s*(\\d+)").find(prereq) != null -> intVal1 >= Regex("智力\\s*(\\d+)").find(prereq)!!.groupValues[1].toInt()
                Regex("感知\\s*(\\d+)").find(prereq) != null -> wisVal1 >= Regex("感知\\s*(\\d+)").find(prereq)!!.groupValues[1].toInt()
                Regex("魅力\\s*(\\d+)").find(prereq) != null -> chaVal1 >= Regex("魅力\\s*(\\d+)").find(prereq)!!.groupValues[1].toInt()
                else -> true
            }
        }
    }
}
