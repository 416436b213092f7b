/*
 * Notifies the view model when story mode turns from off to on while a character is present. The
 * caller-owned BooleanRef remembers the previous flag between emissions.
 */
package com.galderen.ai.ui.viewmodels

import com.galderen.ai.data.local.entity.DndCharacter
import com.galderen.ai.data.local.entity.DndStory
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class StoryModeCollector(
    private val wasInStoryMode: Ref.BooleanRef,
    private val viewModel: ChatViewModel
) : FlowCollector<Triple<Boolean, DndCharacter?, DndStory?>> {
    /**
     * 自动进入主动冒险模式时，也让智能体展开对话。
     */
    override suspend fun emit(value: Triple<Boolean, DndCharacter?, DndStory?>) {
        val (enabled, character, story) = value
        if (enabled && !wasInStoryMode.element && character != null) {
            viewModel.notifyDollStoryModeStarted(story?.title ?: "新冒险", character.name)
        }
        // Set on every emission, so a repeated true is not taken as a new start.
        wasInStoryMode.element = enabled
    }
}
