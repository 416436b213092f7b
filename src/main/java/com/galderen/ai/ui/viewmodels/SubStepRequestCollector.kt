/*
 * Stores each emitted choice request, null included, in the view model. A non-null request also
 * resets the selected sub-step ids.
 */
package com.galderen.ai.ui.viewmodels

import com.galderen.ai.dnd.data.ChoiceRequest
import kotlinx.coroutines.flow.FlowCollector

internal class SubStepRequestCollector(
    private val viewModel: ChatViewModel
) : FlowCollector<ChoiceRequest?> {
    override suspend fun emit(request: ChoiceRequest?) {
        viewModel._subStepRequest.value = request
        // 切换子步骤时自动清空已选中状态
        if (request != null) {
            viewModel._selectedSubStepIds.value = emptyList()
        }
    }
}
