/*
 * Factory that creates a Compose Boolean state for voice sharing, starting as true, so sharing
 * stays on unless it is changed.
 */
package com.galderen.ai.ui.screens.doll

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object VoiceSharedState : () -> MutableState<Boolean> {
	override fun invoke(): MutableState<Boolean> {
		return mutableStateOf(true)
	}
}
