/*
 * Refreshes the doll preview on the shared ChatViewModel for each positive emitted number; zero
 * and negative numbers are ignored.
 */
package com.galderen.ai.ui.viewmodels

import kotlinx.coroutines.flow.FlowCollector

internal class DollPreviewCollector(
    private val viewModel: ChatViewModel
) : FlowCollector<Int> {
    /**
     * 值大于 0 时，自动更新预览信息
     */
    override suspend fun emit(value: Int) {
        if (value > 0) {
            viewModel.refreshDollPreviewInfo()
        }
    }
}
