/*
 * Builds list keys as storyId, underscore, index; storyId "s1" at index 3 gives "s1_3".
 */
package com.galderen.ai.ui.components.dialogs

import com.galderen.ai.ui.components.SaveSlotData

internal object StorySlotKey : Function2<Int, SaveSlotData, Any> {
    override fun invoke(index: Int, story: SaveSlotData): Any = "${story.storyId}_$index"
}
