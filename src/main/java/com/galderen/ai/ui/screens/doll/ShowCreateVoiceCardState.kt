/*
 * Factory that creates a Compose Boolean state for showing the create-voice card, starting as
 * false.
 */
package com.galderen.ai.ui.screens.doll

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ShowCreateVoiceCardState : () -> MutableState<Boolean> {
	override fun invoke(): MutableState<Boolean> {
		return mutableStateOf(false)
	}
}
