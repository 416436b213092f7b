/*
 * Factory that creates a Compose state for the selected MP3 Uri, starting as null, which
 * CreateVoiceAction treats as no file chosen.
 */
package com.galderen.ai.ui.screens.doll

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object SelectedMp3UriState : () -> MutableState<Uri?> {
	override fun invoke(): MutableState<Uri?> {
		return mutableStateOf(null)
	}
}
