/*
 * Packs the story-mode flag, character and story into one Triple, the shape StoryModeCollector
 * destructures.
 */
package com.galderen.ai.ui.viewmodels

import com.galderen.ai.data.local.entity.DndCharacter
import com.galderen.ai.data.local.entity.DndStory

internal class StoryModeCombiner {
    suspend operator fun invoke(flag: Boolean, character: DndCharacter?, story: DndStory?): Triple<Boolean, DndCharacter?, DndStory?> = Triple<Boolean, DndCharacter?, DndStory?>(flag, character, story)
}
