/*
 * Adapts a flow of possibly-null dolls into a flow of doll names by collecting the source with
 * DollNameCollector.
 */
package com.galderen.ai.ui.viewmodels

import com.galderen.ai.data.local.entity.Doll
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DollNameFlow(
    private val flow: Flow<Doll?>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(DollNameCollector(collector))
    }
}
