/*
 * Delete callback bound to one voice; invoking it only stores that voice in shared state, marking
 * it as pending deletion rather than deleting it.
 */
package com.galderen.ai.ui.screens.doll

import androidx.compose.runtime.MutableState
import com.galderen.ai.data.model.Voice

internal class DeleteVoiceRequest(
                                private val voice: Voice,
                                private val state: MutableState<Voice?>) : () -> Unit {
    override fun invoke() {
        state.value = voice
    }
}
