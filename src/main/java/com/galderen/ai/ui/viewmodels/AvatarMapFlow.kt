/*
 * Wraps a list flow so that each emitted list becomes the avatar map read from the view model's
 * service at that moment, via AvatarMapCollector.
 */
package com.galderen.ai.ui.viewmodels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AvatarMapFlow(
    private val flow: Flow<List<*>>,
    private val viewModel: ChatViewModel
) : Flow<Map<String, String>> {
    override suspend fun collect(collector: FlowCollector<Map<String, String>>) {
        flow.collect(AvatarMapCollector(collector, viewModel))
    }
}
