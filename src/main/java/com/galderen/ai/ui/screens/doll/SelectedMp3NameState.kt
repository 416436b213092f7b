/*
 * Factory that creates a new Compose string state for the selected MP3 name, starting empty.
 */
package com.galderen.ai.ui.screens.doll

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object SelectedMp3NameState : () -> MutableState<String> {
	override fun invoke(): MutableState<String> {
		return mutableStateOf("")
	}
}
