/*
 * Renders the character's fighting style card as a lazy-list item.
 */
package com.galderen.ai.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.galderen.ai.data.local.entity.DndCharacter

internal class FightingStyleItem(
    private val character: DndCharacter
) {
    @Composable operator fun invoke(item: LazyItemScope) {
    // This throws if fightingStyle is null, so add this item only when it is set.
    FightingStyleCard(character.fightingStyle!!)
}
}
