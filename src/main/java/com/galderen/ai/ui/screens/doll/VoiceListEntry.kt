package com.galderen.ai.ui.screens.doll

import com.galderen.ai.data.model.Voice

/**
 * Entry of the voice list: a section header, a predefined voice or a user's own voice.
 */
internal sealed class VoiceListEntry {
    /**
     * Because the class is sealed, a when over these three cases needs no else branch.
     */
    data class Header(val title: String) : VoiceListEntry()
    data class PredefinedVoice(val voice: Voice) : VoiceListEntry()
    data class UserVoice(val voice: Voice) : VoiceListEntry()
}
