/*
 * Callback that tells the view model to stop the custom voice recording.
 */
package com.galderen.ai.ui.screens.doll

import com.galderen.ai.ui.viewmodels.CreateDollViewModel

internal class StopRecordingAction(
	private val viewModel: CreateDollViewModel
) : () -> Unit {
	override fun invoke() {
		viewModel.stopCustomVoiceRecording()
	}
}
