/*
 * Select callback bound to one predefined voice: invoking it passes that voice's voiceId to the
 * view model's updateVoiceId.
 */
package com.galderen.ai.ui.screens.doll

import com.galderen.ai.data.model.Voice
import com.galderen.ai.ui.viewmodels.CreateDollViewModel

internal class SelectPredefinedVoice(
                                private val viewModel: CreateDollViewModel,
                                private val voice: Voice) : () -> Unit {
    override fun invoke() {
        viewModel.updateVoiceId(voice.voiceId)
    }
}
