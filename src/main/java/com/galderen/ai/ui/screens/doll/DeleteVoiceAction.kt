/*
 * Confirm-delete callback: it asks the view model to delete the captured voice, then sets
 * pendingDeleteVoice to null, which ends the pending delete.
 */
package com.galderen.ai.ui.screens.doll

import androidx.compose.runtime.MutableState
import com.galderen.ai.data.model.Voice
import com.galderen.ai.ui.viewmodels.CreateDollViewModel

internal class DeleteVoiceAction(
	private val viewModel: CreateDollViewModel,
	private val voice: Voice,
	private val pendingDeleteVoice: MutableState<Voice?>
) : () -> Unit {
	override fun invoke() {
		viewModel.deleteCustomVoice(voice)
		pendingDeleteVoice.value = null
	}
}
