/*
 * Factory that creates a new Compose string state for a voice description, starting empty.
 */
package com.galderen.ai.ui.screens.doll

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object VoiceDescriptionState : () -> MutableState<String> {
	override fun invoke(): MutableState<String> {
		return mutableStateOf("")
	}
}
