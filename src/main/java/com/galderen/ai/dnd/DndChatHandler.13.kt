package com.galderen.ai.dnd

import com.galderen.ai.dnd.data.BackgroundData
import com.galderen.ai.dnd.data.CharacterClass
import com.galderen.ai.dnd.data.ChoiceRequest
import com.galderen.ai.dnd.data.ClassData
import com.galderen.ai.dnd.data.FeatData
import com.galderen.ai.dnd.data.PoolType
import com.galderen.ai.dnd.data.RaceData
import com.galderen.ai.dnd.data.SkillData
import com.galderen.ai.ui.components.SelectableItem
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow

@Singleton
class DndChatHandler {
    private val _creationStep = MutableStateFlow(CharacterCreationStep.SELECT_RACE)
    private val _subStepRequest = MutableStateFlow<ChoiceRequest?>(null)
    private val _subStepPool = MutableStateFlow<List<SelectableItem>>(emptyList())
    private fun checkAndAdvance(targetStep: CharacterCreationStep): Boolean {
        _creationStep.value = targetStep
        return true
    }
    private fun filterSubStepPool(request: ChoiceRequest, state: CharacterCreationState): List<SelectableItem> {
        val rawPool = resolveSubStepPool(request)
        return rawPool.filter { item ->
            when (request.poolType) {
                PoolType.CANTRIP -> {
                    item.id !in state.completedCantrips && item.id !in state.selectedCantrips
                }
                PoolType.SPELL_LEVEL_1, PoolType.SPELL_LEVEL_2, PoolType.SPELL_LEVEL_3 -> {
                    val level = when (request.poolType) {
                        PoolType.SPELL_LEVEL_1 -> 1
                        PoolType.SPELL_LEVEL_2 -> 2
                        PoolType.SPELL_LEVEL_3 -> 3
                        else -> 1
                    }
                    val completed = state.completedSpells[level] ?: emptyList()
                    val selected = state.selectedSpells[level] ?: emptyList()
                    item.id !in completed && item.id !in selected
                }
                PoolType.SKILL -> !state.hasSkillProficiency(item.id)
                PoolType.FEAT -> {
                    val feat = FeatData.allFeats.find { it.id == item.id }
                    feat != null && !state.hasFeat(feat.id)
                }
                PoolType.FIGHTING_STYLE -> !state.hasFightingStyle(item.id)
                else -> true
            }
        }
    }
    private fun cleanEquipmentName(name: String): Pair<String, Int> {
        var cleaned = name.trim()
        var quantity = 1

        // A leading quantity word is stripped from the name and turned into a count
        val quantityPattern = Regex("^(一把|两把|三把|四把|五把|一个|两个|三个|四个|五个|一件|两件|三件|四件|五件|一支|两支|三支|四支|五支|十支|二十支|一本|两本|一块|两块|一幅)")
        val quantityMatch = quantityPattern.find(cleaned)
        if (quantityMatch != null) {
            val qtyStr = quantityMatch.value
            cleaned = cleaned.removePrefix(qtyStr).trim()
            quantity = when (qtyStr) {
                "两个", "两件", "两块", "两把", "两支", "两本" -> 2
                "三个", "三件", "三块", "三把", "三支", "三本" -> 3
                "四个", "四件", "四块", "四把", "四支", "四本" -> 4
                "五个", "五件", "五块", "五把", "五支", "五本" -> 5
                "十支" -> 10
                "二十支" -> 20
                else -> 1
            }
        }

        cleaned = cleaned.trimEnd(*charArrayOf())

        return cleaned to quantity
    }
    private fun buildSkillProficiencyJson(
        classData: CharacterClass,
        backgroundData: com.galderen.ai.dnd.data.Background,
        extraSkills: List<String> = emptyList()
    ): String {
        val skills = mutableSetOf<String>()
        if (classData.skillCount > 0 && classData.skillChoices.isNotEmpty()) {
            skills.addAll(classData.skillChoices.take(classData.skillCount).map { SkillData.getSkillNameCn(it) })
        }
        backgroundData.skillProficiencies.forEach { skills.add(SkillData.getSkillNameCn(it)) }
        skills.addAll(extraSkills)
        return com.google.gson.Gson().toJson(skills.toList())
    }
    private fun buildSaveProficiencyJson(classData: CharacterClass): String {
        val saves = classData.savingThrows.map { save ->
            when (save.lowercase()) {
                "strength" -> ""
                "dexterity" -> ""
                "constitution" -> ""
                "intelligence" -> ""
                "wisdom" -> ""
                "charisma" -> ""
                else -> save
            }
        }
        return com.google.gson.Gson().toJson(saves)
    }
    private fun getNextMainStep(current: CharacterCreationStep): CharacterCreationStep? {
        return when (current) {
            CharacterCreationStep.SELECT_RACE, CharacterCreationStep.SELECT_SUBRACE -> CharacterCreationStep.SELECT_CLASS
            CharacterCreationStep.SELECT_CLASS, CharacterCreationStep.SELECT_SUBCLASS -> CharacterCreationStep.SELECT_BACKGROUND
            CharacterCreationStep.SELECT_BACKGROUND -> CharacterCreationStep.SELECT_FEAT
            CharacterCreationStep.SELECT_FEAT -> CharacterCreationStep.ENTER_NAME
            CharacterCreationStep.ENTER_NAME -> CharacterCreationStep.CHARACTER_PREVIEW
            else -> null
        }
    }
    private fun mergeAndSort(pending: List<ChoiceRequest>): List<ChoiceRequest> {
        val result = mutableListOf<ChoiceRequest>()
        val skillPending = pending.filter { it.poolType == PoolType.SKILL }
        val languagePending = pending.filter { it.poolType == PoolType.LANGUAGE }
        val otherPending = pending.filter { it.poolType != PoolType.SKILL && it.poolType != PoolType.LANGUAGE }
        if (skillPending.isNotEmpty()) {
            val totalCount = skillPending.sumOf { it.count }
            val minPriority = skillPending.minOf { it.priority }
            result.add(
                skillPending.first().copy(
                    stepId = "merged_skills",
                    title = "选择技能熟练",
                    description = "${totalCount}项额外的技能熟练",
                    count = totalCount,
                    priority = minPriority
                )
            )
        }
        if (languagePending.isNotEmpty()) {
            val totalCount = languagePending.sumOf { it.count }
            val minPriority = languagePending.minOf { it.priority }
            result.add(
                languagePending.first().copy(
                    stepId = "merged_languages",
                    title = "",
                    description = "${totalCount}",
                    count = totalCount,
                    priority = minPriority
                )
            )
        }
        result.addAll(otherPending)
        return result.sortedBy { it.priority }
    }
    private fun calculatePendingSubSteps(
        state: CharacterCreationState,
        includeRace: Boolean = true,
        includeClass: Boolean = true,
        includeBg: Boolean = true,
        includeFeat: Boolean = true
    ): List<ChoiceRequest> {
        val pending = mutableListOf<ChoiceRequest>()
        val raceData = RaceData.getRaceByName(state.selectedRace)
        val classData = ClassData.getClassByName(state.selectedClass)
        val bgData = BackgroundData.getBackgroundByName(state.selectedBackground)
        if (includeRace && !state.raceSubStepsCompleted && raceData != null) {
            raceData.traits.forEach { trait ->
                trait.choiceRequest?.let { choice ->
                    if (!state.isCompleted(choice.stepId)) pending.add(choice)
                }
            }
        }
        if (includeClass && !state.classSubStepsCompleted && classData != null) {
            classData.choiceRequests.forEach { choice ->
                if (!state.isCompleted(choice.stepId)) pending.add(choice)
            }
        }
        if (includeBg && !state.backgroundSubStepsCompleted && bgData != null) {
            bgData.choiceRequests.forEach { choice ->
                if (!state.isCompleted(choice.stepId)) pending.add(choice)
            }
        }
        if (includeFeat && state.selectedFeat.isNotEmpty()) {
            val featData = FeatData.allFeats.find { it.id == state.selectedFeat }
            featData?.choiceRequest?.let { choice ->
                if (!state.isCompleted(choice.stepId)) pending.add(choice)
            }
        }
        return mergeAndSort(pending)
    }
    private fun tryTriggerSubSteps(state: CharacterCreationState): Boolean {
        val pending = calculatePendingSubSteps(state)
        if (pending.isEmpty()) return false
        state.pendingSubSteps.clear()
        state.pendingSubSteps.addAll(pending)
        state.currentSubStepIndex = 0
        val currentPending = pending[0]
        _subStepRequest.value = currentPending
        val filteredPool = filterSubStepPool(currentPending, state)
        _subStepPool.value = filteredPool
        return true
    }
    private fun resetSubStepState(state: CharacterCreationState) {
        state.pendingSubSteps.clear()
        state.currentSubStepIndex = 0
        state.completedSubSteps.clear()
        state.raceSubStepsCompleted = false
        state.classSubStepsCompleted = false
        state.backgroundSubStepsCompleted = false
        state.selectedCantrips.clear()
        state.completedCantrips.clear()
        state.selectedSpells.clear()
        state.completedSpells.clear()
        state.selectedSkills.clear()
        state.selectedTools.clear()
        state.selectedLanguages.clear()
        state.selectedManeuvers.clear()
        state.selectedFightingStyle = ""
        _subStepRequest.value = null
        _subStepPool.value = emptyList()
    }

}
