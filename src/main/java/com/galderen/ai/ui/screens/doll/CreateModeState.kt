/*
 * Factory for a new Compose state holding the create mode, starting as "upload"; any other value
 * makes CreateVoiceAction use the recorded file.
 */
package com.galderen.ai.ui.screens.doll

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object CreateModeState : () -> MutableState<String> {
	override fun invoke(): MutableState<String> {
		return mutableStateOf("upload")
	}
}
