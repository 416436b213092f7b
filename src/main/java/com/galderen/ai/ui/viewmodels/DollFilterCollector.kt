/*
 * Forwards each non-null Doll to the downstream collector and drops nulls, narrowing Doll? to
 * Doll.
 */
package com.galderen.ai.ui.viewmodels

import com.galderen.ai.data.local.entity.Doll
import kotlinx.coroutines.flow.FlowCollector

class DollFilterCollector(
    private val downstream: FlowCollector<Doll>
) : FlowCollector<Doll?> {
    override suspend fun emit(value: Doll?) {
        if (value != null) {
            downstream.emit(value)
        }
    }
}
