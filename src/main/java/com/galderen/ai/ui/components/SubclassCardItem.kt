/*
 * Renders the subclass card as a lazy-list item, pairing the given subclass with the character's
 * level.
 */
package com.galderen.ai.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.galderen.ai.data.local.entity.DndCharacter
import com.galderen.ai.dnd.data.Subclass

internal class SubclassCardItem(
    private val subclassObj: Subclass,
    private val chr: DndCharacter
) {
    @Composable operator fun invoke(item: LazyItemScope) {
    // The level is read from chr each time this composes, not stored separately.
    SubclassCard(subclassObj, chr.level)
}
}
