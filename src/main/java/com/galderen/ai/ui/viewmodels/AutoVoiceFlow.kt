/*
 * Turns a flow of possibly-null dolls into a flow of auto-voice flags; each collect call
 * subscribes to the source again through AutoVoiceCollector.
 */
package com.galderen.ai.ui.viewmodels

import com.galderen.ai.data.local.entity.Doll
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AutoVoiceFlow(
    private val flow: Flow<Doll?>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(AutoVoiceCollector(collector))
    }
}
