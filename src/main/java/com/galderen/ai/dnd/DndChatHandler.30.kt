package com.galderen.ai.dnd

import com.galderen.ai.data.local.entity.DndCharacter
import com.galderen.ai.dnd.ai.DndAiService
import com.galderen.ai.dnd.data.ChoiceRequest
import com.galderen.ai.dnd.data.StorySeed
import javax.inject.Singleton
import kotlinx.coroutines.flow.StateFlow

/**
 * The scope annotation only takes effect when an injector builds this class. An instance made by
 * calling the constructor directly is not shared.
 */
@Singleton
class DndChatHandler(
    private val dollCharacterName: StateFlow<String>,
    private val dollCharacter: StateFlow<DndCharacter?>
) {

    // Mutable state collected step by step while the player builds a character.
    private class CharacterCreationState {
        var selectedBackground: String = ""
        var selectedGender: String = ""
        var selectedAge: Int = 0
        var characterName: String = ""
        var playerGoal: String = ""
        var playerGoalType: String = ""
        var parsedStoryPreference: DndAiService.ParsedPreferenceResult? = null
        /**
         * Collections use read-only types, so a change means assigning a new collection rather
         * than editing one in place.
         */
        var abilityScores: Map<String, Int> = emptyMap()
        var availablePoints: Int = 0
        var selectedStoryType: String = ""
        var storyDescription: String = ""
        var storySeeds: List<StorySeed> = emptyList()
        var selectedSeed: StorySeed? = null
        var selectedRaceGroup: String = ""
        var selectedSubrace: String = ""
        var selectedClassId: String = ""
        var selectedSubclass: String = ""
        /**
         * The choice and its confirmation are stored apart, here and for the feat below. A
         * non-empty selected value alone does not mean it was confirmed.
         */
        var selectedSubclassConfirmed: Boolean = false
        var selectedFeat: String = ""
        var selectedFeatConfirmed: Boolean = false
        var currentRaceOptions: List<String> = emptyList()
        var selectedRaceForDetail: String = ""
        var currentClassOptions: List<String> = emptyList()
        var selectedClassForDetail: String = ""
        var currentBackgroundOptions: List<String> = emptyList()
        var selectedBackgroundForDetail: String = ""
        var dollRole: String = ""
        /**
         * A nested (not inner) class holds no reference to the handler, so these doll fields are
         * separate copies, not linked to the constructor's StateFlows with the same names. Nothing
         * here keeps the two in step.
         */
        var dollCharacter: DndCharacter? = null
        var dollCharacterRace: String = ""
        var dollCharacterClass: String = ""
        var dollCharacterName: String = ""
        var dollStrength: Int = 0
        var dollDexterity: Int = 0
        var dollConstitution: Int = 0
        var dollIntelligence: Int = 0
        var dollWisdom: Int = 0
        var dollCharisma: Int = 0
        var dollRemainingPoints: Int = 0
        var dollAvatarUrl: String? = null
        var avatarUrl: String? = null
        var dollSpellcastingJson: String = ""
        var dollInventoryJson: String = ""
        var dollSelectedBackground: String = ""
        var dollSelectedSubclass: String = ""
        var userSavedRace: String = ""
        var userSavedClass: String = ""
        var userSavedBackground: String = ""
        var userSavedGender: String = ""
        var userSavedAge: Int = 0
        var userSavedFeat: String = ""
        var userSavedFightingStyle: String = ""
        var userSavedManeuvers: List<String> = emptyList()
        var userSavedName: String = ""
        var userSavedAbilityScores: Map<String, Int> = emptyMap()
        var userHasBackup: Boolean = false
        /**
         * Unlike parsedStoryPreference and selectedSeed, this starts as a real object and is never
         * null.
         */
        var storyGoal: StoryGoal = StoryGoal()
        var pendingSubSteps: List<ChoiceRequest> = emptyList()
        var currentSubStepIndex: Int = 0
        var completedSubSteps: Set<String> = emptySet()
        var raceSubStepsCompleted: Boolean = false
        var classSubStepsCompleted: Boolean = false
        var backgroundSubStepsCompleted: Boolean = false
        var selectedCantrips: List<String> = emptyList()
        var selectedSpells: Map<Int, List<String>> = emptyMap()
        var selectedSkills: List<String> = emptyList()
        var selectedTools: List<String> = emptyList()
        var selectedLanguages: List<String> = emptyList()
        var selectedFightingStyle: String = ""
        var completedCantrips: List<String> = emptyList()
        var completedSpells: Map<Int, List<String>> = emptyMap()
        var selectedMetamagics: List<String> = emptyList()
        var selectedManeuvers: List<String> = emptyList()
        var userSavedCantrips: List<String> = emptyList()
        var userSavedSpells: Map<Int, List<String>> = emptyMap()
    }
}
