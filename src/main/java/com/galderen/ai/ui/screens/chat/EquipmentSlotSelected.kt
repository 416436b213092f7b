/*
 * Checks and applies an equipment change for the character in shared state. It parses the slot
 * JSON, sets the slot, and rejects two-handed weapons outside a main hand and off-hand pairings
 * that are not both light. An accepted change is written back as JSON into the shared state, then
 * sent to the view model; a rejected one leaves both untouched.
 */
package com.galderen.ai.ui.screens.chat

import com.galderen.ai.ui.components.parseEquipmentSlots
import com.galderen.ai.ui.components.setSlotValue

/**
 * Handle equipment slot selection
 */
internal class EquipmentSlotSelected(
    private val viewModel: com.galderen.ai.ui.viewmodels.ChatViewModel,
    private val equipmentCharacter: androidx.compose.runtime.MutableState<com.galderen.ai.data.local.entity.DndCharacter?>
) : (String, String?) -> Unit {
    override fun invoke(slotKey: String, itemName: String?) {
        // The shared character must be set before this runs, or the non-null assertion throws.
        equipmentCharacter.value!!.let { character ->
            val slots = parseEquipmentSlots(character.equipmentSlotsJson)
            var updatedSlots = setSlotValue(slots, slotKey, itemName)
            
            // Handle two-handed weapon logic
            if (itemName != null) {
                val weapon = com.galderen.ai.dnd.data.EquipmentData.allWeapons.find { it.name == itemName }
                val isTwoHanded = weapon?.properties?.any { it.name == "TWO_HANDED" } ?: false
                
                if (isTwoHanded) {
                    // Two-handed weapons can only go in mainHandMelee or mainHandRanged
                    val isValidSlot = slotKey == "mainHandMelee" || slotKey == "mainHandRanged"
                    // Other slots end the let early, so neither local state nor the view model
                    // changes.
                    if (isValidSlot) {
                        // Keep in the slot they were put in
                        if (slotKey == "mainHandMelee") {
                            updatedSlots = updatedSlots.copy(mainHandMelee = itemName)
                        } else {
                            updatedSlots = updatedSlots.copy(mainHandRanged = itemName)
                        }
                    } else {
                        // Not a valid slot for two-handed weapon, don't allow it
                        return@let
                    }
                }
            }
            
            // Check dual-wielding: if placing in offHandMelee
            if (itemName != null && slotKey == "offHandMelee") {
                // The check reads the main hand from the slots as they were before this change;
                // with an empty main hand any item may go in the off hand.
                val mainHandItem = slots.mainHandMelee
                if (mainHandItem != null) {
                    val newWeapon = com.galderen.ai.dnd.data.EquipmentData.allWeapons.find { it.name == itemName }
                    val mainWeapon = com.galderen.ai.dnd.data.EquipmentData.allWeapons.find { it.name == mainHandItem }
                    
                    val newIsLight = newWeapon?.properties?.any { it.name == "LIGHT" } ?: false
                    val mainIsLight = mainWeapon?.properties?.any { it.name == "LIGHT" } ?: false
                    
                    // Names not found among the weapons count as not light, so such an item beside
                    // any main-hand item is rejected.
                    if (!newIsLight || !mainIsLight) {
                        // Cannot dual-wield: weapons are not both light
                        return@let
                    }
                }
            }
            
            val slotsJson = com.google.gson.Gson().toJson(updatedSlots)
            equipmentCharacter.value = character.copy(equipmentSlotsJson = slotsJson)
            // The view model receives the character as it was before the local copy.
            viewModel.equipItem(character, slotKey, itemName)
        }
    }
}
