package com.galderen.ai.dnd

import android.util.Log
import com.google.gson.Gson
import com.galderen.ai.data.local.entity.DndCharacter
import com.galderen.ai.data.local.entity.Message
import com.galderen.ai.data.local.entity.SpellcastingData
import com.galderen.ai.dnd.data.AutoGrant
import com.galderen.ai.dnd.data.ChoiceRequest
import com.galderen.ai.dnd.data.PoolType
import com.galderen.ai.dnd.data.RaceData
import com.galderen.ai.dnd.data.Spell
import com.galderen.ai.ui.components.SelectableItem
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * One instance for the app, so creation state carries over between uses until overwritten.
 */
@Singleton
class DndChatHandler @Inject constructor() {

    // ── Constants ────────────────────────────────────────────────────────────────

    companion object {
        private const val TAG = "DndChatHandler"
    }

    // ── State ───────────────────────────────────────────────────────────────────

    private val _creationStep = MutableStateFlow<CharacterCreationStep?>(null)
    private val _playerCharacter = MutableStateFlow<DndCharacter?>(null)
    private val _subStepPool = MutableStateFlow<List<SelectableItem>>(emptyList())
    private val _subStepRequest = MutableStateFlow<ChoiceRequest?>(null)
    /**
     * Mutable and shared by every handler method; only the flows above are observable.
     */
    private val creationState = CharacterCreationState()

    private val gson = Gson()
    private var currentDollId: String = ""

    // ── Helpers ──────────────────────────────────────────────────────────────────

    /** Filters spells by class if [filterByClass] is true, with fallback to unfiltered. */
    private fun filterByClass(
        filterByClass: Boolean,
        selectedClass: String,
        spells: List<Spell>,
    ): List<Spell> {
        if (!filterByClass) return spells
        val filtered = spells.filter { selectedClass in it.classes }
        // If no spell lists the class, the whole list is returned rather than an empty pool.
        return filtered.ifEmpty { spells } // fallback if no match
    }

    /**
     * Merges race auto-grants into the spellcasting JSON.
     */
    private fun applyAutoGrantsToSpellcasting(
        spellcastingJson: String,
        state: CharacterCreationState,
    ): String {
        val raceData = RaceData.getRaceByName(state.selectedRace) ?: return spellcastingJson
        val autoGrants = raceData.traits
            .flatMap { it.autoGrants }
        if (autoGrants.isEmpty()) return spellcastingJson
        // Blank JSON is returned unchanged, so race grants are not added for a character without
        // spellcasting data.
        if (spellcastingJson.isBlank()) return spellcastingJson

        // Any parse or serialize failure logs and returns the input unchanged.
        return try {
            val gson = Gson()
            val data = gson.fromJson(spellcastingJson, SpellcastingData::class.java)
                ?: return spellcastingJson

            val newCantrips = data.cantrips.toMutableList()
            // The lists are copied to mutable ones so the parsed data is not changed before
            // copy().
            val newSpellsKnown = data.spellsKnown
                .mapValues { (_, v) -> v.toMutableList() }
                .toMutableMap()

            for (grant in autoGrants) {
                when (grant) {
                    is AutoGrant.Cantrip -> {
                        if (!newCantrips.contains(grant.spellName)) {
                            newCantrips.add(grant.spellName)
                        }
                    }
                    is AutoGrant.Spell -> {
                        // Known spells are keyed by level as text, e.g. level 1 goes under "1".
                        val levelKey = grant.level.toString()
                        val levelList = newSpellsKnown.getOrPut(levelKey) { mutableListOf() }
                        // Spells already known are skipped, so applying the same grant twice adds
                        // nothing.
                        if (!levelList.contains(grant.spellName)) {
                            levelList.add(grant.spellName)
                        }
                    }
                    else -> {}
                }
            }

            gson.toJson(data.copy(
                cantrips = newCantrips,
                spellsKnown = newSpellsKnown,
            ))
        } catch (e: Exception) {
            Log.e(TAG, "applyAutoGrantsToSpellcasting error", e)
            spellcastingJson
        }
    }

    /**
     * Merges user-selected sub-step items (cantrips, spells) into the
     * spellcasting JSON.
     */
    private fun applyUserSubStepSelections(
        spellcastingJson: String,
        state: CharacterCreationState,
    ): String {
        // Merge completed (from earlier sub-steps) + currently selected
        val allCantrips = state.completedCantrips + state.selectedCantrips
        // True even when the maps hold only empty lists, in which case the JSON is still rewritten
        // with nothing added.
        val allSpellsFlat = state.completedSpells.isNotEmpty() || state.selectedSpells.isNotEmpty()
        if (allCantrips.isEmpty() && !allSpellsFlat) return spellcastingJson

        val gson = Gson()
        // Unlike the auto-grant merge, blank JSON starts from empty data so user picks are still
        // written. Malformed JSON is not caught here.
        val data: SpellcastingData = if (spellcastingJson.isNotBlank()) {
            gson.fromJson(spellcastingJson, SpellcastingData::class.java)
                ?: emptySpellcastingData()
        } else {
            emptySpellcastingData()
        }
        val existingCantrips = data.cantrips.toMutableList()
        for (c in allCantrips) {
            if (c !in existingCantrips) existingCantrips.add(c)
        }
        // Merge sub-step selected spells with existing known spells
        val newSpellsKnown = data.spellsKnown
            .mapValues { (_, v) -> v.toMutableList() }
            .toMutableMap()

        // Earlier sub-steps go in first, so their order comes before the current picks; duplicates
        // are skipped.
        for ((level, spells) in state.completedSpells) {
            val key = level.toString()
            val list = newSpellsKnown.getOrPut(key) { mutableListOf() }
            for (s in spells) {
                if (s !in list) list.add(s)
            }
        }
        for ((level, spells) in state.selectedSpells) {
            val key = level.toString()
            val list = newSpellsKnown.getOrPut(key) { mutableListOf() }
            for (s in spells) {
                if (s !in list) list.add(s)
            }
        }
        return gson.toJson(data.copy(
            cantrips = existingCantrips,
            spellsKnown = newSpellsKnown,
        ))
    }

    /** Returns an empty SpellcastingData with appropriate defaults. */
    private fun emptySpellcastingData(): SpellcastingData {
        // Arguments are positional and must follow the SpellcastingData constructor order.
        return SpellcastingData(
            null,
            null,
            null,
            null,
            emptyList(),
            emptyMap(),
            emptyMap(),
            emptyMap(),
        )
    }

    fun onToggleSubItem(stepId: String, itemId: String) {
        val request = _subStepRequest.value ?: return

        when (request.poolType) {
            PoolType.CANTRIP -> {
                // Tapping a picked item unpicks it. A new item is added only while below
                // request.count, so with count 2 and two picked, a third tap does nothing.
                if (creationState.selectedCantrips.contains(itemId)) creationState.selectedCantrips.remove(itemId)
                else if (creationState.selectedCantrips.size < request.count) creationState.selectedCantrips.add(itemId)
            }
            PoolType.SPELL_LEVEL_1, PoolType.SPELL_LEVEL_2, PoolType.SPELL_LEVEL_3 -> {
                // The else branch is never reached, because the outer branch only admits the three
                // spell levels.
                val level = when (request.poolType) {
                    PoolType.SPELL_LEVEL_1 -> 1
                    PoolType.SPELL_LEVEL_2 -> 2
                    PoolType.SPELL_LEVEL_3 -> 3
                    else -> 1
                }
                val levelList = creationState.selectedSpells.getOrPut(level) { mutableListOf() }
                if (levelList.contains(itemId)) levelList.remove(itemId)
                else if (levelList.size < request.count) levelList.add(itemId)
            }
            PoolType.LANGUAGE -> {
                if (creationState.selectedLanguages.contains(itemId)) creationState.selectedLanguages.remove(itemId)
                else if (creationState.selectedLanguages.size < request.count) creationState.selectedLanguages.add(itemId)
            }
            PoolType.SKILL -> {
                if (creationState.selectedSkills.contains(itemId)) creationState.selectedSkills.remove(itemId)
                else if (creationState.selectedSkills.size < request.count) creationState.selectedSkills.add(itemId)
            }
            PoolType.TOOL -> {
                if (creationState.selectedTools.contains(itemId)) creationState.selectedTools.remove(itemId)
                else if (creationState.selectedTools.size < request.count) creationState.selectedTools.add(itemId)
            }
            PoolType.FEAT -> {
                // Single choice with no count check: picking another replaces it, and tapping the
                // same one clears it to an empty string.
                if (creationState.selectedFeat == itemId) creationState.selectedFeat = ""
                else creationState.selectedFeat = itemId
            }
            PoolType.FIGHTING_STYLE -> {
                if (creationState.selectedFightingStyle == itemId) creationState.selectedFightingStyle = ""
                else creationState.selectedFightingStyle = itemId
            }
            PoolType.MANEUVER -> {
                if (creationState.selectedManeuvers.contains(itemId)) creationState.selectedManeuvers.remove(itemId)
                else if (creationState.selectedManeuvers.size < request.count) creationState.selectedManeuvers.add(itemId)
            }
            else -> {}
        }
    }

    /**
     * Selections are moved before the index is bumped, because moveSelectionsToCompleted needs the
     * request of the step being confirmed. Once the index passes the last pending sub-step, the
     * request and pool are cleared and the main step advances.
     */
    fun onConfirmSubStep(stepId: String): List<Message> {
        val request = _subStepRequest.value
        moveSelectionsToCompleted(request, creationState)
        creationState.completedSubSteps.add(stepId)
        creationState.currentSubStepIndex++

        return if (creationState.currentSubStepIndex < creationState.pendingSubSteps.size) {
            val nextRequest = creationState.pendingSubSteps[creationState.currentSubStepIndex]
            _subStepRequest.value = nextRequest
            _subStepPool.value = filterSubStepPool(nextRequest, creationState)
            emptyList()
        } else {
            _subStepRequest.value = null
            _subStepPool.value = emptyList()
            createCharacterAndAdvance()
        }
    }

    /**
     * Skipping behaves like confirming, so anything already ticked in this sub-step is still kept.
     */
    fun onSkipSubStep(stepId: String): List<Message> {
        val request = _subStepRequest.value
        moveSelectionsToCompleted(request, creationState)
        creationState.completedSubSteps.add(stepId)
        creationState.currentSubStepIndex++

        return if (creationState.currentSubStepIndex < creationState.pendingSubSteps.size) {
            val nextRequest = creationState.pendingSubSteps[creationState.currentSubStepIndex]
            _subStepRequest.value = nextRequest
            _subStepPool.value = filterSubStepPool(nextRequest, creationState)
            emptyList()
        } else {
            _subStepRequest.value = null
            _subStepPool.value = emptyList()
            createCharacterAndAdvance()
        }
    }

    /**
     * Moves the current sub-step's selected items into [CharacterCreationState.completed*]
     * so they survive into the next sub-step item.
     */
    private fun moveSelectionsToCompleted(
        request: ChoiceRequest?,
        state: CharacterCreationState,
    ) {
        // Only cantrip and spell pools are moved. Languages, skills, tools, feat, style and
        // maneuvers stay in their selected fields across sub-steps.
        if (request == null) return
        when (request.poolType) {
            PoolType.CANTRIP -> {
                state.completedCantrips.addAll(state.selectedCantrips)
                state.selectedCantrips.clear()
            }
            PoolType.SPELL_LEVEL_1 -> {
                // An entry for the level is created even when nothing was picked, so
                // completedSpells can hold empty lists.
                val list = state.completedSpells.getOrPut(1) { mutableListOf() }
                list.addAll(state.selectedSpells[1] ?: emptyList())
                // Cleared so a later sub-step of the same level starts with no picks and a fresh
                // count.
                state.selectedSpells.remove(1)
            }
            PoolType.SPELL_LEVEL_2 -> {
                val list = state.completedSpells.getOrPut(2) { mutableListOf() }
                list.addAll(state.selectedSpells[2] ?: emptyList())
                state.selectedSpells.remove(2)
            }
            PoolType.SPELL_LEVEL_3 -> {
                val list = state.completedSpells.getOrPut(3) { mutableListOf() }
                list.addAll(state.selectedSpells[3] ?: emptyList())
                state.selectedSpells.remove(3)
            }
            else -> {}
        }
    }

    /** Returns the currently selected cantrips for the active sub-step. */
    fun getSelectedCantripsForCurrentSubStep(): List<String> =
        creationState.selectedCantrips.toList()

    /** Returns the currently selected spells for a given level. */
    fun getSelectedSpellsForCurrentSubStep(level: Int): List<String> =
        creationState.selectedSpells[level]?.toList() ?: emptyList()

    /** Returns the currently selected skills for the active sub-step. */
    fun getSelectedSkillsForCurrentSubStep(): List<String> =
        creationState.selectedSkills.toList()

    /** Returns the currently selected languages for the active sub-step. */
    fun getSelectedLanguagesForCurrentSubStep(): List<String> =
        creationState.selectedLanguages.toList()

    /** Returns the currently selected tools for the active sub-step. */
    fun getSelectedToolsForCurrentSubStep(): List<String> =
        creationState.selectedTools.toList()

    /** Returns the currently selected feat ID for the active sub-step. */
    fun getSelectedFeatForCurrentSubStep(): String =
        creationState.selectedFeat

    /** Returns the currently selected fighting style ID for the active sub-step. */
    fun getSelectedFightingStyleForCurrentSubStep(): String =
        creationState.selectedFightingStyle

    /** Returns the currently selected maneuver IDs for the active sub-step. */
    fun getSelectedManeuversForCurrentSubStep(): List<String> =
        creationState.selectedManeuvers.toList()

    /**
     * Advances to the next creation step; on failure logs the error and returns no messages.
     */
    private fun createCharacterAndAdvance(): List<Message> {
        // Any exception is logged and yields the same empty list as success, so callers cannot
        // tell the two apart.
        return try {
            val keyDollId = if (currentDollId.isEmpty()) "" else currentDollId

            advanceToNextMainStep(creationState, keyDollId)
        } catch (e: Exception) {
            Log.e(TAG, "createCharacterAndAdvance error", e)
            emptyList()
        }
    }

    /**
     * Moves to the next main creation step. After the last one, switches to the preview
     * and builds the character from the choices in [state].
     */
    private fun advanceToNextMainStep(
        state: CharacterCreationState,
        dollId: String,
    ): List<Message> {
        // Requires a creation step to be set; a null here throws, and createCharacterAndAdvance
        // catches it and logs it.
        val currentStep = _creationStep.value!!
        val nextStep = getNextMainStep(currentStep)

        if (nextStep == null) {
            // The step switches to preview before the build. If the build throws, the step stays
            // at preview and _playerCharacter keeps its previous value.
            _creationStep.value = CharacterCreationStep.CHARACTER_PREVIEW

            // A blank name falls back to a fixed default name.
            val finalName = state.characterName.ifEmpty { "冒险者" }
            val effectiveCharacter = buildCharacterFromChoices(
                finalName, state.selectedRace, state.selectedClass, state.selectedBackground
            )
            _playerCharacter.value = effectiveCharacter
        } else {
            _creationStep.value = nextStep
        }
        // Both branches return no messages; progress is published only through the state flows.
        return emptyList()
    }

}
