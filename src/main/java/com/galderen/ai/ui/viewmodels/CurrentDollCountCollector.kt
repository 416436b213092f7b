/*
 * Passes each Int from a collected flow unchanged to the view model's setCurrentDollCount.
 */
package com.galderen.ai.ui.viewmodels

import kotlinx.coroutines.flow.FlowCollector

class CurrentDollCountCollector(private val viewModel: CreateDollViewModel) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        viewModel.setCurrentDollCount(value)
    }
}
