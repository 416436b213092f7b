/*
 * Adapts a flow of possibly-null characters into a flow of names, and passes each emission through
 * CharacterNameCollector on every collect call.
 */
package com.galderen.ai.ui.viewmodels

import com.galderen.ai.data.local.entity.DndCharacter
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CharacterNameFlow(
    private val flow: Flow<DndCharacter?>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(CharacterNameCollector(collector))
    }
}
