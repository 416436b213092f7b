/*
 * Click handler for a story's rename button: marks the story as the rename target, seeds the edit
 * field with its current title, then opens the rename dialog.
 */
package com.galderen.ai.ui.components.dialogs

import androidx.compose.runtime.MutableState

import com.galderen.ai.ui.components.SaveSlotData

internal class SelectStoryRenameAction(
    private val storyToRename: MutableState<SaveSlotData?>,
    private val story: SaveSlotData,
    private val renameText: MutableState<String>,
    private val showRenameDialog: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        storyToRename.value = story
        renameText.value = story.title
        showRenameDialog.value = true
    }
}
