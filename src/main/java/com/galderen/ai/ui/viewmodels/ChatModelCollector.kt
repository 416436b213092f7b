/*
 * Forwards each doll's chat model name; a null doll produces the fixed default model string
 * instead.
 */
package com.galderen.ai.ui.viewmodels

import com.galderen.ai.data.local.entity.Doll
import kotlinx.coroutines.flow.FlowCollector

class ChatModelCollector(
    private val collector: FlowCollector<String>
) : FlowCollector<Doll?> {
    override suspend fun emit(value: Doll?) {
        collector.emit(value?.chatModel ?: "doubao-1-5-lite-32k-250115")
    }
}
