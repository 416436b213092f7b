/*
 * Renders one row of the voice list by index and picks the layout from the entry's kind. Header
 * entries become a small primary-colored label. User and predefined voices become VoiceCard rows,
 * and each row's selected state comes from comparing the view model's voiceId with the voice's id.
 * The callbacks are built from the small action classes and remembered, so recomposition reuses
 * them. User voice rows also get a delete callback that writes into the shared pending-delete
 * state.
 */
package com.galderen.ai.ui.screens.doll

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.galderen.ai.data.model.Voice
import com.galderen.ai.ui.viewmodels.CreateDollViewModel

internal class VoiceListItemContent(
                            private val items: List<VoiceListEntry>,
                            private val viewModel: CreateDollViewModel,
                            private val pendingDeleteVoice: MutableState<Voice?>) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // An index outside the bounds of items throws from the lookup here.
        when (val item = items[index]) {
            is VoiceListEntry.Header -> {
                Text(
                    text = item.title,
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelSmall,
                )
            }

            is VoiceListEntry.UserVoice -> {
                val voice = item.voice
                // Selection is derived rather than stored: a card is highlighted only while its
                // voiceId equals the view model's current voiceId.
                val isSelected = viewModel.voiceId == voice.voiceId
                // Keyed on the view model and the voice, so the same callback instance is reused
                // until either of them changes.
                val onSelect = remember(viewModel, voice) { SelectUserVoice(viewModel, voice) }
                val onPlay = remember(viewModel) { UserVoicePreviewAction(viewModel) }
                // Only the row whose voiceId matches deletingVoiceId shows the deleting state.
                val isDeleting = viewModel.deletingVoiceId == voice.voiceId
                // Keyed on the voice alone; pendingDeleteVoice is a constructor field, so it is
                // the same for every row this instance renders.
                val onDelete = remember(voice) { DeleteVoiceRequest(voice, pendingDeleteVoice) }
                VoiceCard(
                    voice = voice,
                    isSelected = isSelected,
                    onSelect = onSelect,
                    onPlay = onPlay,
                    isUserVoice = true,
                    isDeleting = isDeleting,
                    onDelete = onDelete,
                )
            }

            is VoiceListEntry.PredefinedVoice -> {
                val voice = item.voice
                val isSelected = viewModel.voiceId == voice.voiceId
                val onSelect = remember(viewModel, voice) { SelectPredefinedVoice(viewModel, voice) }
                val onPlay = remember(viewModel) { PredefinedVoicePreviewAction(viewModel) }
                // Predefined cards pass no isUserVoice, isDeleting or onDelete, so they fall back
                // to VoiceCard's defaults.
                VoiceCard(
                    voice = voice,
                    isSelected = isSelected,
                    onSelect = onSelect,
                    onPlay = onPlay,
                )
            }
        }
    }
}
