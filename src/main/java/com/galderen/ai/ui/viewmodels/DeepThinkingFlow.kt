package com.galderen.ai.ui.viewmodels

import com.galderen.ai.data.local.entity.Doll

// File purpose:
// Derives a boolean flow of whether deep thinking is enabled from a doll flow.
class DeepThinkingFlow(private val source: kotlinx.coroutines.flow.Flow<Doll?>) : kotlinx.coroutines.flow.Flow<Boolean> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) {
        // Each collect starts a fresh collection of source, so nothing is shared or cached between
        // collectors.
        source.collect(DeepThinkingFlowCollector(collector))
    }
}
