/*
 * Callback that passes the captured voice's voiceId to the supplied preview handler.
 */
package com.galderen.ai.ui.screens.doll

import com.galderen.ai.data.model.Voice

internal class PlayPreviewAction(
	private val onPlayPreview: (String) -> Unit,
	private val voice: Voice
) : () -> Unit {
	override fun invoke() {
		onPlayPreview(voice.voiceId)
	}
}
