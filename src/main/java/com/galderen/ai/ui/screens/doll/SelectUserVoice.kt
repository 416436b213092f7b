package com.galderen.ai.ui.screens.doll

import com.galderen.ai.data.model.Voice
import com.galderen.ai.ui.viewmodels.CreateDollViewModel

/**
 * Selecting one of the user's own voices passes its voiceId to the view model, as for predefined
 * voices.
 */
internal class SelectUserVoice(
    private val viewModel: CreateDollViewModel,
    private val voice: Voice
) : () -> Unit {
    override fun invoke() {
        viewModel.updateVoiceId(voice.voiceId)
    }
}
