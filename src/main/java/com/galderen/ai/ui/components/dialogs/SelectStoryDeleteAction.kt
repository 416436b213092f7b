/*
 * Click handler for a story's delete button: records the story as the deletion target, then raises
 * the flag that shows the confirm dialog.
 */
package com.galderen.ai.ui.components.dialogs

import androidx.compose.runtime.MutableState

import com.galderen.ai.ui.components.SaveSlotData

internal class SelectStoryDeleteAction(
    private val storyToDelete: MutableState<SaveSlotData?>,
    private val story: SaveSlotData,
    private val showDeleteConfirm: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        storyToDelete.value = story
        showDeleteConfirm.value = true
    }
}
