/*
 * Binds one story to the select callback so the click handler needs no arguments.
 */
package com.galderen.ai.ui.components.dialogs

import com.galderen.ai.ui.components.SaveSlotData

internal class SelectStoryAction(
    private val onSelectStory: (SaveSlotData) -> Unit,
    private val story: SaveSlotData
) : Function0<Unit> {
    override fun invoke() = onSelectStory(story)
}
