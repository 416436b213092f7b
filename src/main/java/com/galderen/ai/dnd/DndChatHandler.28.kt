package com.galderen.ai.dnd

import com.google.gson.Gson
import com.galderen.ai.data.local.entity.DndCharacter
import com.galderen.ai.data.local.entity.DndStory
import com.galderen.ai.data.local.entity.EquipmentSlots
import com.galderen.ai.data.repository.DndCharacterRepository
import com.galderen.ai.dnd.ai.DndAiService
import com.galderen.ai.dnd.data.ChoiceRequest
import com.galderen.ai.dnd.data.StorySeed
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * A singleton, so the story and character state below is shared by every injection site.
 */
@Singleton
class DndChatHandler @Inject constructor(
    private val characterRepository: DndCharacterRepository
) {
    private val gson = Gson()

    // ===== State =====

    private val _currentStory = MutableStateFlow<DndStory?>(null)
    private val _playerCharacter = MutableStateFlow<DndCharacter?>(null)
    
    /**
     * Character creation guided flow state.
     */
    private data class CharacterCreationState(
        var creationMethod: String? = null,
        var isForDoll: Boolean = false,
        var selectedRace: String? = null,
        var selectedClass: String? = null,
        var selectedBackground: String? = null,  // Предыстория
        var selectedGender: String? = null,
        var selectedAge: Int = 0,
        var characterName: String? = null,
        var playerGoal: String? = null,
        var playerGoalType: String? = null,
        var parsedStoryPreference: DndAiService.ParsedPreferenceResult? = null,
        var abilityScores: Map<String, Int>? = null,
        var availablePoints: Int = 27,
        var selectedStoryType: String? = null,
        var storyDescription: String? = null,
        var storySeeds: List<StorySeed>? = null,
        var selectedSeed: StorySeed? = null,
        // Выбор из запросов: раса, класс, предыстория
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
        // Куклы
        var dollRole: String? = null,
        var dollCharacter: DndCharacter? = null,
        var dollCharacterRace: String? = null,
        var dollCharacterClass: String? = null,
        var dollCharacterName: String? = null,
        var dollStrength: Int = 8,
        var dollDexterity: Int = 8,
        var dollConstitution: Int = 8,
        var dollIntelligence: Int = 8,
        var dollWisdom: Int = 8,
        var dollCharisma: Int = 8,
        var dollRemainingPoints: Int = 27,
        var dollAvatarUrl: String? = null,
        var avatarUrl: String? = null,
        var dollSpellcastingJson: String? = null,
        var dollInventoryJson: String? = null,
        var dollSelectedBackground: String? = null,
        var dollSelectedSubclass: String? = null,
        // Сохранённые данные пользователя
        var userSavedRace: String? = null,
        var userSavedClass: String? = null,
        var userSavedBackground: String? = null,
        var userSavedGender: String? = null,
        var userSavedAge: Int = 0,
        var userSavedFeat: String? = null,
        var userSavedFightingStyle: String? = null,
        var userSavedManeuvers: List<String>? = null,
        var userSavedName: String? = null,
        var userSavedAbilityScores: Map<String, Int>? = null,
        var userHasBackup: Boolean = false,
        // Story Goal Analysis
        var storyGoal: StoryGoal? = null,
        var pendingSubSteps: List<ChoiceRequest>? = null,
        var currentSubStepIndex: Int = 0,
        var completedSubSteps: MutableSet<String>? = null,
        // Флаги завершения подшагов для разделов RACE, CLASS и BACKGROUND
        var raceSubStepsCompleted: Boolean = false,
        var classSubStepsCompleted: Boolean = false,
        var backgroundSubStepsCompleted: Boolean = false,
        // Выборы из интерактивных подшагов
        var selectedCantrips: List<String>? = null,
        var selectedSpells: MutableMap<Int, List<String>>? = null,
        var selectedSkills: List<String>? = null,
        var selectedTools: List<String>? = null,
        var selectedLanguages: List<String>? = null,
        var selectedFightingStyle: String? = null,
        var completedCantrips: List<String>? = null,
        var completedSpells: MutableMap<Int, List<String>>? = null,
        var selectedMetamagics: List<String>? = null,
        var selectedManeuvers: List<String>? = null,
        // Сохранённые данные пользователя
        var userSavedCantrips: List<String>? = null,
        var userSavedSpells: MutableMap<Int, List<String>>? = null,
        var userSavedSkills: List<String>? = null,
        var userSavedLanguages: List<String>? = null
    )

    /** Собрать список имён игрока и NPC текущей истории (без повторов) */
    private suspend fun buildActorNameList(): List<String> {
        return buildList<String> {
            _playerCharacter.value?.name?.let { add(it) }
            // With no current story this returns from the whole function, so the result holds at
            // most the player's name and the repository is never queried.
            val storyId = _currentStory.value?.id ?: return distinct()
            // NPCs without a name are skipped; the outer distinct() drops an NPC whose name equals
            // the player's or another NPC's.
            characterRepository.getNPCsByStory(storyId).forEach { npc -> npc.name?.let { add(it) } }
        }.distinct()
    }

    // ── Вспомогательные функции ─────────────

    /** Удалить предмет из инвентаря (сначала точное совпадение имени, затем частичное) */
    private fun removeItemFromInventory(char: DndCharacter, item: String, amount: Int = 1): DndCharacter {
        val invJson = char.inventoryJson ?: return char
        // Any parse or format error yields the original character, so the removal silently does
        // nothing.
        return try {
            val arr = JSONArray(invJson)
            if (arr.length() == 0) return char

            // Inventory in object format { "name": "...", "quantity": N }
            if (arr.opt(0) is JSONObject) {
                val items = (0 until arr.length()).map { i ->
                    val obj = arr.getJSONObject(i)
                    // A missing quantity counts as 1. A missing name throws, leaving the character
                    // unchanged.
                    obj.getString("name") to obj.optInt("quantity", 1)
                }.toMutableList()
                // The exact match is case-sensitive. A case-insensitive substring match is tried
                // only when no exact name exists.
                val idx = items.indexOfFirst { it.first == item }
                if (idx >= 0) {
                    val (name, qty) = items[idx]
                    // The entry is removed once the quantity is used up: quantity 3, amount 1
                    // leaves 2; quantity 1, amount 2 removes the entry.
                    if (qty > amount) items[idx] = name to (qty - amount) else items.removeAt(idx)
                } else {
                    // Partial match
                    items.indexOfFirst { it.first.contains(item, ignoreCase = true) }.takeIf { it >= 0 }?.let { partialIdx ->
                        val (name, qty) = items[partialIdx]
                        if (qty > amount) items[partialIdx] = name to (qty - amount) else items.removeAt(partialIdx)
                    }
                }
                // Objects are rebuilt with only name and quantity, so any other keys on inventory
                // entries are dropped.
                char.copy(inventoryJson = JSONArray().apply {
                    items.forEach { (n, q) -> put(JSONObject().apply { put("name", n); put("quantity", q) }) }
                }.toString())
            } else {
                // String format
                val items = (0 until arr.length()).map { arr.getString(it) }.toMutableList()
                // In string format `amount` is ignored and exactly one occurrence is removed,
                // exact match first.
                if (!items.remove(item)) {
                    items.indexOfFirst { it.contains(item, ignoreCase = true) }.takeIf { it >= 0 }?.let { idx ->
                        items.removeAt(idx)
                    }
                }
                // Returns a modified copy; nothing is saved here, so the caller must persist it.
                char.copy(inventoryJson = JSONArray(items).toString())
            }
        } catch (e: Exception) { char }
    }

    /** Снять переданный item из equipmentSlotsJson */
    private fun unequipItemFromSlots(char: DndCharacter, item: String): DndCharacter {
        val slotsJson = char.equipmentSlotsJson ?: return char
        return try {
            val gson = Gson()
            // The JSON literal null parses to null and leaves the character unchanged.
            val slots = gson.fromJson(slotsJson, EquipmentSlots::class.java) ?: return char
            // Only the first matching slot in this order is cleared. An item named in both ring1
            // and ring2 leaves ring2 equipped.
            val updated = when {
                slots.mainHandMelee == item -> slots.copy(mainHandMelee = null)
                slots.offHandMelee == item -> slots.copy(offHandMelee = null)
                slots.mainHandRanged == item -> slots.copy(mainHandRanged = null)
                slots.offHandRanged == item -> slots.copy(offHandRanged = null)
                slots.head == item -> slots.copy(head = null)
                slots.body == item -> slots.copy(body = null)
                slots.legs == item -> slots.copy(legs = null)
                slots.hands == item -> slots.copy(hands = null)
                slots.feet == item -> slots.copy(feet = null)
                slots.neck == item -> slots.copy(neck = null)
                slots.ring1 == item -> slots.copy(ring1 = null)
                slots.ring2 == item -> slots.copy(ring2 = null)
                slots.back == item -> slots.copy(back = null)
                slots.waist == item -> slots.copy(waist = null)
                slots.instrument == item -> slots.copy(instrument = null)
                else -> return char
            }
            char.copy(equipmentSlotsJson = gson.toJson(updated))
        } catch (e: Exception) { char }
    }

    /** Рассчитать стоимость покупки очков (D&D 5e) */
    private fun calculatePointBuyCost(score: Int): Int =
        when (score) {
            // Point-buy cost from a base of 8. Scores 14 and 15 cost 2 per step, the rest 1. For
            // example, 15,14,13,12,10,8 costs 9+7+5+4+2+0 = 27, the full default budget. Scores
            // outside 9–15 cost 0.
            9 -> 1
            10 -> 2
            11 -> 3
            12 -> 4
            13 -> 5
            14 -> 7
            15 -> 9
            else -> 0
        }
}
