/*
 * Forwards each doll's name downstream, and substitutes an empty string when the doll is null.
 */
package com.galderen.ai.ui.viewmodels

import com.galderen.ai.data.local.entity.Doll
import kotlinx.coroutines.flow.FlowCollector

class DollNameCollector(
    private val collector: FlowCollector<String>
) : FlowCollector<Doll?> {
    override suspend fun emit(value: Doll?) {
        collector.emit(value?.name ?: "")
    }
}
