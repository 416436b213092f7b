/*
 * Dismiss callback that only sets pendingDeleteVoice to null; it makes no view-model call and
 * deletes nothing.
 */
package com.galderen.ai.ui.screens.doll

import androidx.compose.runtime.MutableState
import com.galderen.ai.data.model.Voice

internal class DismissDeleteVoiceAction(
	private val pendingDeleteVoice: MutableState<Voice?>
) : () -> Unit {
	override fun invoke() {
		pendingDeleteVoice.value = null
	}
}
