/*
 * Copies each emitted list of selectable items into the view model's sub-step pool state,
 * replacing the previous list.
 */
package com.galderen.ai.ui.viewmodels

import com.galderen.ai.ui.components.SelectableItem
import kotlinx.coroutines.flow.FlowCollector

internal class SubStepPoolCollector(
    private val viewModel: ChatViewModel
) : FlowCollector<List<SelectableItem>> {
    override suspend fun emit(items: List<SelectableItem>) {
        viewModel._subStepPool.value = items
    }
}
