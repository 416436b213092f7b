/*
 * Callback that clears the voice search by passing an empty query string to the view model.
 */
package com.galderen.ai.ui.screens.doll

import com.galderen.ai.ui.viewmodels.CreateDollViewModel

internal class ClearVoiceSearchAction(
	private val viewModel: CreateDollViewModel
) : () -> Unit {
	override fun invoke() {
		viewModel.updateVoiceSearchQuery("")
	}
}
