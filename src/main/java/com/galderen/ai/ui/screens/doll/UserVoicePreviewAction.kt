/*
 * Play callback for user voice cards that forwards the given preview URL to the view model's
 * playVoiceSample.
 */
package com.galderen.ai.ui.screens.doll

import com.galderen.ai.ui.viewmodels.CreateDollViewModel

internal class UserVoicePreviewAction(private val viewModel: CreateDollViewModel) : (String) -> Unit {
    override fun invoke(previewUrl: String) {
        viewModel.playVoiceSample(previewUrl)
    }
}
