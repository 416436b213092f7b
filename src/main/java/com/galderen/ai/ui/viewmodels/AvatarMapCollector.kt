package com.galderen.ai.ui.viewmodels

import kotlinx.coroutines.flow.FlowCollector

class AvatarMapCollector(
    private val collector: FlowCollector<Map<String, String>>,
    private val viewModel: ChatViewModel
) : FlowCollector<List<*>> {
    // The list only signals a change; the avatar map is read fresh from the service.
    override suspend fun emit(value: List<*>) {
        // Identical lists still trigger a read because the list contents are never inspected.
        collector.emit(viewModel.npcAvatarService.getAvatarMap())
    }
}
