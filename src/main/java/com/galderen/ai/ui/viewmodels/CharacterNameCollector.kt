/*
 * Forwards each character's name to the wrapped collector, or an empty string when the character
 * is null.
 */
package com.galderen.ai.ui.viewmodels

import com.galderen.ai.data.local.entity.DndCharacter
import kotlinx.coroutines.flow.FlowCollector

class CharacterNameCollector(
    private val collector: FlowCollector<String>
) : FlowCollector<DndCharacter?> {
    override suspend fun emit(value: DndCharacter?) {
        collector.emit(value?.name ?: "")
    }
}
