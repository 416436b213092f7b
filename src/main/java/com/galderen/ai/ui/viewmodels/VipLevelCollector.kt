/*
 * Passes each emitted VIP level straight to the CreateDollViewModel's setter.
 */
package com.galderen.ai.ui.viewmodels

import kotlinx.coroutines.flow.FlowCollector

class VipLevelCollector(private val viewModel: CreateDollViewModel) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        viewModel.setUserVipLevel(value)
    }
}
