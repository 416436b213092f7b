/*
 * Forwards each doll's auto-voice flag to the wrapped collector, and sends true when the doll is
 * null.
 */
package com.galderen.ai.ui.viewmodels

import com.galderen.ai.data.local.entity.Doll
import kotlinx.coroutines.flow.FlowCollector

class AutoVoiceCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Doll?> {
    override suspend fun emit(value: Doll?) {
        collector.emit(value?.autoVoiceEnabled ?: true)
    }
}
