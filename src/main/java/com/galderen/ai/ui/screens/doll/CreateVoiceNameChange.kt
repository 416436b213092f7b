/*
 * Text-change callback that copies each new value of the voice-name field into the shared state.
 */
package com.galderen.ai.ui.screens.doll

import androidx.compose.runtime.MutableState

internal class CreateVoiceNameChange(private val createVoiceName: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        createVoiceName.value = it
    }
}
