/*
 * Zero-argument callback that tells the view model to discard the recorded custom voice.
 */
package com.galderen.ai.ui.screens.doll

import com.galderen.ai.ui.viewmodels.CreateDollViewModel

internal class ClearRecordingAction(
	private val viewModel: CreateDollViewModel
) : () -> Unit {
	override fun invoke() {
		viewModel.clearRecordedCustomVoice()
	}
}
