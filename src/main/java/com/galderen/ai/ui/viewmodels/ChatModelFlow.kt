/*
 * Exposes the chat model of a possibly-null doll stream as a string flow, and maps values through
 * ChatModelCollector each time it is collected.
 */
package com.galderen.ai.ui.viewmodels

import com.galderen.ai.data.local.entity.Doll
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ChatModelFlow(
    private val flow: Flow<Doll?>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(ChatModelCollector(collector))
    }
}
