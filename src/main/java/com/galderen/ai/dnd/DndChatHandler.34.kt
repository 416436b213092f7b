package com.galderen.ai.dnd

import com.galderen.ai.data.local.entity.DndCharacter
import javax.inject.Singleton
import kotlinx.coroutines.flow.StateFlow

/**
 * Handles D&D-specific chat interactions
 */
@Singleton
class DndChatHandler {
    
    /**
     * Both are fetched once, when the handler is constructed, and kept for its lifetime.
     */
    private val manager = DndStateStringManager.getInstance()
    private val builder = DndInformationBuilder.getInstance()

    /**
     * Both flows are lateinit. Reading either one before it is assigned throws
     * UninitializedPropertyAccessException, so every reader must run after the assignment.
     */
    private lateinit var dollCharacterName: StateFlow<String>
    private lateinit var dollCharacter: StateFlow<DndCharacter?>

    
    /**
     * Interface for inventory items
     */
    interface InventoryItem {
        val name: String
        val description: String
        val source: String
    }
    
    /**
     * Data class for weapon skills
     */
    data class WeaponSkill(
        val id: String,
        val name: String,
        val description: String,
        val duration: Int,
        val source: String
    )
    
    /**
     * Data class for story goals
     */
    data class StoryGoal(
        val primaryGoal: String,
        val secondaryGoals: List<String> = emptyList(),
        val constraints: List<String> = emptyList()
    )
    
    /**
     * Data class for story summary
     */
    data class StorySummary(
        val storyName: String,
        val characterName: String,
        val characterClass: String,
        val characterLevel: Int,
        val storyArc: String,
        val keyEvents: List<String>,
        val currentLocation: String,
        val duration: String
    )

    
    /**
     * This class is nested without inner, so it cannot see the handler's own properties. Its
     * dollCharacter and dollCharacterName are separate state, not views of the StateFlows above.
     * Equality is by identity, since it is not a data class.
     */
    private class CharacterCreationState {
        var creationMethod: String? = null
        var isForDoll: Boolean = false
        var selectedRace: String? = null
        var selectedClass: String? = null
        var selectedBackground: String? = null
        var selectedGender: String? = null
        /**
         * Int fields start at 0. An age, score or point total of 0 therefore looks the same as one
         * that was never set.
         */
        var selectedAge: Int = 0
        var characterName: String? = null
        var playerGoal: String? = null
        var playerGoalType: String? = null
        var parsedStoryPreference: com.galderen.ai.dnd.ai.DndAiService.ParsedPreferenceResult? = null
        var abilityScores: Map<String, Int>? = null
        var availablePoints: Int = 0
        var selectedStoryType: String? = null
        var storyDescription: String? = null
        var storySeeds: List<com.galderen.ai.dnd.data.StorySeed>? = null
        var selectedSeed: com.galderen.ai.dnd.data.StorySeed? = null
        var selectedRaceGroup: String? = null
        var selectedSubrace: String? = null
        var selectedClassId: String? = null
        var selectedSubclass: String? = null
        /**
         * The confirmed flag is kept apart from the value. A non-null selectedSubclass may still
         * be unconfirmed, so check both; the same holds for selectedFeat.
         */
        var selectedSubclassConfirmed: Boolean = false
        var selectedFeat: String? = null
        var selectedFeatConfirmed: Boolean = false
        var currentRaceOptions: List<String>? = null
        var selectedRaceForDetail: String? = null
        var currentClassOptions: List<String>? = null
        var selectedClassForDetail: String? = null
        var currentBackgroundOptions: List<String>? = null
        var selectedBackgroundForDetail: String? = null
        var dollRole: String? = null
        var dollCharacter: DndCharacter? = null
        var dollCharacterRace: String? = null
        var dollCharacterClass: String? = null
        var dollCharacterName: String? = null
        var dollStrength: Int = 0
        var dollDexterity: Int = 0
        var dollConstitution: Int = 0
        var dollIntelligence: Int = 0
        var dollWisdom: Int = 0
        var dollCharisma: Int = 0
        var dollRemainingPoints: Int = 0
        var dollAvatarUrl: String? = null
        var avatarUrl: String? = null
        var dollSpellcastingJson: String? = null
        var dollInventoryJson: String? = null
        var dollSelectedBackground: String? = null
        var dollSelectedSubclass: String? = null
        var userSavedRace: String? = null
        var userSavedClass: String? = null
        var userSavedBackground: String? = null
        var userSavedGender: String? = null
        var userSavedAge: Int = 0
        var userSavedFeat: String? = null
        var userSavedFightingStyle: String? = null
        var userSavedManeuvers: List<String>? = null
        var userSavedName: String? = null
        var userSavedAbilityScores: Map<String, Int>? = null
        var userHasBackup: Boolean = false
        var storyGoal: StoryGoal? = null
        var pendingSubSteps: List<com.galderen.ai.dnd.data.ChoiceRequest>? = null
        /**
         * This is the position in pendingSubSteps and starts at 0. Nothing in this class keeps it
         * inside that list's bounds or resets it when the list is replaced or set to null.
         */
        var currentSubStepIndex: Int = 0
        /**
         * This is a set, so adding the same sub-step twice leaves a single entry.
         */
        var completedSubSteps: MutableSet<String> = mutableSetOf()
        var raceSubStepsCompleted: Boolean = false
        var classSubStepsCompleted: Boolean = false
        var backgroundSubStepsCompleted: Boolean = false
        
        var selectedCantrips: MutableList<String> = mutableListOf()
        /**
         * Each value list is mutable, so a key's list can grow in place without being put back
         * into the map.
         */
        var selectedSpells: MutableMap<Int, MutableList<String>> = mutableMapOf()
        var selectedSkills: MutableList<String> = mutableListOf()
        var selectedTools: MutableList<String> = mutableListOf()
        var selectedLanguages: MutableList<String> = mutableListOf()
        var selectedFightingStyle: String? = null
        var completedCantrips: MutableList<String> = mutableListOf()
        var completedSpells: MutableMap<Int, MutableList<String>> = mutableMapOf()
        var selectedMetamagics: List<String>? = null
        var selectedManeuvers: List<String>? = null
        /**
         * These read-only types hold whatever list or map is assigned to them. Assigning one of
         * the mutable selected collections here keeps the same instance. Later edits to that
         * selection would then show through unless a copy is stored.
         */
        var userSavedCantrips: List<String>? = null
        var userSavedSpells: Map<Int, List<String>>? = null
        var userSavedSkills: List<String>? = null
        var userSavedLanguages: List<String>? = null

        /**
         * Because this is a plain class and not a data class, this string is written out by hand.
         * A field added above is left out until it is listed here. Nested values such as
         * dollCharacter and storySeeds are printed in full.
         */
        override fun toString(): String =
            "CharacterCreationState(creationMethod=$creationMethod, isForDoll=$isForDoll" +
                ", selectedRace=$selectedRace, selectedClass=$selectedClass, selectedBackground=$selectedBackground" +
                ", selectedGender=$selectedGender, selectedAge=$selectedAge, characterName=$characterName" +
                ", playerGoal=$playerGoal, playerGoalType=$playerGoalType" +
                ", parsedStoryPreference=$parsedStoryPreference, abilityScores=$abilityScores" +
                ", availablePoints=$availablePoints, selectedStoryType=$selectedStoryType" +
                ", storyDescription=$storyDescription, storySeeds=$storySeeds, selectedSeed=$selectedSeed" +
                ", selectedRaceGroup=$selectedRaceGroup, selectedSubrace=$selectedSubrace" +
                ", selectedClassId=$selectedClassId, selectedSubclass=$selectedSubclass" +
                ", selectedSubclassConfirmed=$selectedSubclassConfirmed, selectedFeat=$selectedFeat" +
                ", selectedFeatConfirmed=$selectedFeatConfirmed, currentRaceOptions=$currentRaceOptions" +
                ", selectedRaceForDetail=$selectedRaceForDetail, currentClassOptions=$currentClassOptions" +
                ", selectedClassForDetail=$selectedClassForDetail" +
                ", currentBackgroundOptions=$currentBackgroundOptions" +
                ", selectedBackgroundForDetail=$selectedBackgroundForDetail" +
                ", dollRole=$dollRole, dollCharacter=$dollCharacter, dollCharacterRace=$dollCharacterRace" +
                ", dollCharacterClass=$dollCharacterClass, dollCharacterName=$dollCharacterName" +
                ", dollStrength=$dollStrength, dollDexterity=$dollDexterity" +
                ", dollConstitution=$dollConstitution, dollIntelligence=$dollIntelligence" +
                ", dollWisdom=$dollWisdom, dollCharisma=$dollCharisma" +
                ", dollRemainingPoints=$dollRemainingPoints, dollAvatarUrl=$dollAvatarUrl, avatarUrl=$avatarUrl" +
                ", dollSpellcastingJson=$dollSpellcastingJson, dollInventoryJson=$dollInventoryJson" +
                ", dollSelectedBackground=$dollSelectedBackground, dollSelectedSubclass=$dollSelectedSubclass" +
                ", userSavedRace=$userSavedRace, userSavedClass=$userSavedClass" +
                ", userSavedBackground=$userSavedBackground, userSavedGender=$userSavedGender" +
                ", userSavedAge=$userSavedAge, userSavedFeat=$userSavedFeat" +
                ", userSavedFightingStyle=$userSavedFightingStyle, userSavedManeuvers=$userSavedManeuvers" +
                ", userSavedName=$userSavedName, userSavedAbilityScores=$userSavedAbilityScores" +
                ", userHasBackup=$userHasBackup, storyGoal=$storyGoal" +
                ", pendingSubSteps=$pendingSubSteps, currentSubStepIndex=$currentSubStepIndex" +
                ", completedSubSteps=$completedSubSteps, raceSubStepsCompleted=$raceSubStepsCompleted" +
                ", classSubStepsCompleted=$classSubStepsCompleted" +
                ", backgroundSubStepsCompleted=$backgroundSubStepsCompleted" +
                ", selectedCantrips=$selectedCantrips, selectedSpells=$selectedSpells" +
                ", selectedSkills=$selectedSkills, selectedTools=$selectedTools" +
                ", selectedLanguages=$selectedLanguages, selectedFightingStyle=$selectedFightingStyle" +
                ", completedCantrips=$completedCantrips, completedSpells=$completedSpells" +
                ", selectedMetamagics=$selectedMetamagics, selectedManeuvers=$selectedManeuvers" +
                ", userSavedCantrips=$userSavedCantrips, userSavedSpells=$userSavedSpells" +
                ", userSavedSkills=$userSavedSkills, userSavedLanguages=$userSavedLanguages)"
    }

    companion object {
    }
}
