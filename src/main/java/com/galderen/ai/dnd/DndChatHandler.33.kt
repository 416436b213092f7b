package com.galderen.ai.dnd

import com.galderen.ai.data.local.entity.DndCharacter
import com.galderen.ai.dnd.data.StorySeed
import javax.inject.Singleton
import kotlinx.coroutines.flow.StateFlow

@Singleton
class DndChatHandler(
    private val dollCharacterName: StateFlow<String>,
    private val dollCharacter: StateFlow<DndCharacter>
) {

    // Snapshot of every field collected during character creation
    private data class CharacterCreationState(
        val creationMethod: String, val isForDoll: Boolean,
        val selectedRace: String, val selectedClass: String, val selectedBackground: String, val selectedGender: String, val selectedAge: Int,
        val characterName: String, val playerGoal: String, val playerGoalType: String,
        val parsedStoryPreference: com.galderen.ai.dnd.ai.DndAiService.ParsedPreferenceResult?,
        val abilityScores: Map<String, Int>, val availablePoints: Int,
        val selectedStoryType: String, val storyDescription: String,
        val storySeeds: List<StorySeed>, val selectedSeed: StorySeed?,
        val selectedRaceGroup: String, val selectedSubrace: String,
        val selectedClassId: String, val selectedSubclass: String,
        val selectedSubclassConfirmed: Boolean,
        val selectedFeat: String, val selectedFeatConfirmed: Boolean,
        val currentRaceOptions: List<String>, val selectedRaceForDetail: String,
        val currentClassOptions: List<String>, val selectedClassForDetail: String,
        val currentBackgroundOptions: List<String>, val selectedBackgroundForDetail: String,
        val dollRole: String, val dollCharacter: DndCharacter?, val dollCharacterRace: String,
        val dollCharacterClass: String, val dollCharacterName: String,
        val dollStrength: Int, val dollDexterity: Int, val dollConstitution: Int,
        val dollIntelligence: Int, val dollWisdom: Int, val dollCharisma: Int,
        val dollRemainingPoints: Int, val dollAvatarUrl: String?, val avatarUrl: String?,
        val dollSpellcastingJson: String, val dollInventoryJson: String,
        val dollSelectedBackground: String, val dollSelectedSubclass: String,
        val userSavedRace: String, val userSavedClass: String, val userSavedBackground: String,
        val userSavedGender: String, val userSavedAge: Int,
        val userSavedFeat: String, val userSavedFightingStyle: String,
        val userSavedManeuvers: List<String>, val userSavedName: String,
        val userSavedAbilityScores: Map<String, Int>, val userHasBackup: Boolean,
        val storyGoal: StoryGoal,
        val pendingSubSteps: List<com.galderen.ai.dnd.data.ChoiceRequest>,
        val currentSubStepIndex: Int, val completedSubSteps: Set<String>,
        val raceSubStepsCompleted: Boolean, val classSubStepsCompleted: Boolean, val backgroundSubStepsCompleted: Boolean,
        val selectedCantrips: List<String>, val selectedSpells: Map<Int, List<String>>,
        val selectedSkills: List<String>, val selectedTools: List<String>,
        val selectedLanguages: List<String>, val selectedFightingStyle: String,
        val completedCantrips: List<String>, val completedSpells: Map<Int, List<String>>,
        val selectedMetamagics: List<String>, val selectedManeuvers: List<String>,
        val userSavedCantrips: List<String>, val userSavedSpells: Map<Int, List<String>>,
        val userSavedSkills: List<String>, val userSavedLanguages: List<String>,
    )
}
