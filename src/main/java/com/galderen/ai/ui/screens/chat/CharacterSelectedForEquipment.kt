/*
 * Callback for choosing a party member to equip: it records the chosen character in the shared
 * equipment state, then sets the flag that shows the equipment dialog.
 */
package com.galderen.ai.ui.screens.chat

/**
 * Handle character selection from party
 */
internal class CharacterSelectedForEquipment(
    private val equipmentCharacter: androidx.compose.runtime.MutableState<com.galderen.ai.data.local.entity.DndCharacter?>,
    private val showEquipmentDialog: androidx.compose.runtime.MutableState<Boolean>
) : (com.galderen.ai.data.local.entity.DndCharacter) -> Unit {
    override fun invoke(character: com.galderen.ai.data.local.entity.DndCharacter) {
        equipmentCharacter.value = character
        showEquipmentDialog.value = true
    }
}
