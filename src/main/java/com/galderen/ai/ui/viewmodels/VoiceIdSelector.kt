/*
 * Stateless function object that maps a Voice to its voiceId.
 */
package com.galderen.ai.ui.viewmodels

import com.galderen.ai.data.model.Voice

object VoiceIdSelector : (Voice) -> String {
    override fun invoke(p1: Voice): String = p1.voiceId
}
