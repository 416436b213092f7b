package com.galderen.ai.dnd

import com.galderen.ai.data.local.entity.DndCharacter
import com.galderen.ai.dnd.ai.DndAiService
import com.galderen.ai.dnd.data.ChoiceRequest
import com.galderen.ai.dnd.data.StorySeed
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.StateFlow

@Singleton
class DndChatHandler @Inject constructor(
    private val dollCharacterName: StateFlow<String>,
    private val dollCharacter: StateFlow<DndCharacter?>
) {

    // ── Character creation state ─────────────────────────────────────────────
    private class CharacterCreationState(
        var creationMethod: String = "",
        var isForDoll: Boolean = false,
        var selectedRace: String = "",
        var selectedClass: String = "",
        var selectedBackground: String = "",
        var selectedGender: String = "",
        var selectedAge: Int = 0,
        var characterName: String = "",
        var playerGoal: String = "",
        var playerGoalType: String = "",
        var parsedStoryPreference: DndAiService.ParsedPreferenceResult? = null,
        var abilityScores: MutableMap<String, Int> =
            mutableMapOf("strength" to 10, "dexterity" to 10, "constitution" to 10,
                "intelligence" to 10, "wisdom" to 10, "charisma" to 10),
        var availablePoints: Int = 27,
        var selectedStoryType: String = "",
        var storyDescription: String = "",
        var storySeeds: List<StorySeed> = mutableListOf(),
        var selectedSeed: StorySeed? = null,
        // ── Sub-step state ─────────────────────────────────────────────────────
        /** Raw race string, e.g. "Дварф (Холмовой)" */
        var selectedRaceGroup: String = "",
        /** Subrace sub-step result, e.g. "Холмовой" or "" */
        var selectedSubrace: String = "",
        /** Raw class string, e.g. "wizard" */
        var selectedClassId: String = "",
        /** Subclass sub-step result, e.g. "Эвокация" or "" */
        var selectedSubclass: String = "",
        /** Whether the class sub-step was completed (or skipped) */
        var selectedSubclassConfirmed: Boolean = false,
        /** Feat selected in Variant Human sub-step, e.g. "Бдительность" or "" */
        var selectedFeat: String = "",
        /** Whether the Variant Human feat sub-step was completed (or non-Variant-Human) */
        var selectedFeatConfirmed: Boolean = false,
        // ── Multi-level wizard navigation ──────────────────────────────────────
        var currentRaceOptions: List<String> = mutableListOf(),
        var selectedRaceForDetail: String = "",
        var currentClassOptions: List<String> = mutableListOf(),
        var selectedClassForDetail: String = "",
        var currentBackgroundOptions: List<String> = mutableListOf(),
        var selectedBackgroundForDetail: String = "",
        // ── Doll character fields ────────────────────────────────────────
        /** Кто управляет куклой: "ai" или "user" */
        var dollRole: String = "",
        /** Персонаж куклы */
        var dollCharacter: DndCharacter? = null,
        /** Временное сохранение расы куклы перед заполнением всех полей */
        var dollCharacterRace: String = "",
        /** Временное сохранение класса куклы перед заполнением всех полей */
        var dollCharacterClass: String = "",
        /** Временное сохранение имени куклы */
        var dollCharacterName: String = "",
        // ── Doll character ability scores ─────────────────────────────────
        var dollStrength: Int = 10,
        var dollDexterity: Int = 10,
        var dollConstitution: Int = 10,
        var dollIntelligence: Int = 10,
        var dollWisdom: Int = 10,
        var dollCharisma: Int = 10,
        var dollRemainingPoints: Int = 27,
        /** Avatar URL для куклы (UI) */
        var dollAvatarUrl: String? = null,
        /** Avatar URL для игрока (UI) */
        var avatarUrl: String? = null,
        /** Временное сохранение JSON кантрипов и заклинаний куклы */
        var dollSpellcastingJson: String = "",
        /** Временное сохранение JSON экипировки куклы */
        var dollInventoryJson: String = "",
        /** Временное сохранение предыстории куклы */
        var dollSelectedBackground: String = "",
        /** Временное сохранение подкласса/архетипа куклы */
        var dollSelectedSubclass: String = "",
        // ── User saved choices (stash for restoration after doll toggle) ──
        var userSavedRace: String = "",
        var userSavedClass: String = "",
        var userSavedBackground: String = "",
        var userSavedGender: String = "",
        var userSavedAge: Int = 0,
        var userSavedFeat: String = "",
        var userSavedFightingStyle: String = "",
        var userSavedManeuvers: List<String> = mutableListOf(),
        var userSavedName: String = "",
        var userSavedAbilityScores: MutableMap<String, Int> = mutableMapOf(),
        /** true when user has a saved character backup */
        var userHasBackup: Boolean = false,
        // ── Story mode unified state ──────────────────────────────────────────
        var storyGoal: StoryGoal = StoryGoal("", mutableListOf(), mutableListOf()),

        // ── Sub-step state ────────────────────────────────────────────────────────────
        var pendingSubSteps: List<ChoiceRequest> = mutableListOf(),
        var currentSubStepIndex: Int = 0,
        /**
         * Tracks which sub-step types have been completed during the current session.
         * Prevents duplicate sub-steps when user changes/toggles selections.
         */
        var completedSubSteps: MutableSet<String> = mutableSetOf(),
        /** Whether the race, class and background sub-steps have been completed (or skipped). */
        var raceSubStepsCompleted: Boolean = false,
        var classSubStepsCompleted: Boolean = false,
        var backgroundSubStepsCompleted: Boolean = false,

        var selectedCantrips: MutableList<String> = mutableListOf(),
        var selectedSpells: MutableMap<Int, MutableList<String>> = mutableMapOf(),
        var selectedSkills: MutableList<String> = mutableListOf(),
        /** Выбранные инструменты от подшага выбора владения инструментами */
        var selectedTools: MutableList<String> = mutableListOf(),
        /** Выбранные языки от подшага выбора языков */
        var selectedLanguages: MutableList<String> = mutableListOf(),
        var selectedFightingStyle: String = "",
        var completedCantrips: MutableList<String> = mutableListOf(),
        var completedSpells: MutableMap<Int, MutableList<String>> = mutableMapOf(),
        var selectedMetamagics: MutableList<String> = mutableListOf(),
        var selectedManeuvers: MutableList<String> = mutableListOf(),

        // ── User saved choices (stashed when viewing doll, restored when viewing user) ──
        var userSavedCantrips: MutableList<String> = mutableListOf(),
        var userSavedSpells: MutableMap<Int, MutableList<String>> = mutableMapOf(),
        var userSavedSkills: MutableList<String> = mutableListOf(),
        var userSavedLanguages: MutableList<String> = mutableListOf()
    )
}
