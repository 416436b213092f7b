/*
 * Routes a chat menu item id to its action. Dialog items set their visibility flags, and equipment
 * first points the equipment state at the player's own character. The two rest items construct a
 * rest action with the view model and run it inside a coroutine launched on the given scope. Ids
 * not listed fall through the when and do nothing.
 */
package com.galderen.ai.ui.screens.chat

import kotlinx.coroutines.launch

/**
 * Handle menu item selection
 */
internal class ChatMenuSelection(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val showPartyDialog: androidx.compose.runtime.MutableState<Boolean>,
    private val playerCharacter: androidx.compose.runtime.State<com.galderen.ai.data.local.entity.DndCharacter?>,
    private val equipmentCharacter: androidx.compose.runtime.MutableState<com.galderen.ai.data.local.entity.DndCharacter?>,
    private val showEquipmentDialog: androidx.compose.runtime.MutableState<Boolean>,
    private val showInventoryDialog: androidx.compose.runtime.MutableState<Boolean>,
    private val showSkillsDialog: androidx.compose.runtime.MutableState<Boolean>,
    private val viewModel: com.galderen.ai.ui.viewmodels.ChatViewModel,
    private val showStoryExitConfirm: androidx.compose.runtime.MutableState<Boolean>
) : (String) -> Unit {
    override fun invoke(itemId: String) {
        when (itemId) {
            "party" -> showPartyDialog.value = true
            "equipment" -> {
                // This may store null if no player character is loaded yet; the dialog flag is
                // still set.
                equipmentCharacter.value = playerCharacter.value
                showEquipmentDialog.value = true
            }
            "inventory" -> showInventoryDialog.value = true
            "skills" -> showSkillsDialog.value = true
            "long_rest" -> scope.launch { PerformLongRestAction(viewModel)() }
            "short_rest" -> scope.launch { PerformShortRestAction(viewModel)() }
            "save_and_exit" -> showStoryExitConfirm.value = true
        }
    }
}
