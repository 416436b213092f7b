/*
 * Switch callback that writes each new checked value into the shared voice-shared state.
 */
package com.galderen.ai.ui.screens.doll

import androidx.compose.runtime.MutableState

internal class VoiceSharedToggle(private val isVoiceShared: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        isVoiceShared.value = it
    }
}
