/*
 * Wraps each collector in DollFilterCollector, so a nullable Doll flow is seen as non-null and its
 * nulls are skipped.
 */
package com.galderen.ai.ui.viewmodels

import com.galderen.ai.data.local.entity.Doll
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DollFilterFlow(private val upstream: Flow<Doll?>) : Flow<Doll> {
    override suspend fun collect(collector: FlowCollector<Doll>) {
        upstream.collect(DollFilterCollector(collector))
    }
}
