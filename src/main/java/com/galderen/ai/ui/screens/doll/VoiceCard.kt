/*
 * Draws one selectable voice row used in voice lists. Selection goes through onSelect, from both
 * the card click and the radio button, while the play button sends the voice's id to onPlay
 * through a remembered action object. User voices may also show a delete button, which turns into
 * a progress ring while isDeleting is true.
 */
package com.galderen.ai.ui.screens.doll

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.galderen.ai.data.model.Voice

/**
 * 声音列表中的一张卡片：点选使用该声音，播放按钮试听；自己的声音可删除
 *
 * @param onPlay 收到该声音的 voiceId
 * @param isDeleting 正在删除时用进度圈代替删除按钮
 */
@Composable
internal fun VoiceCard(
    voice: Voice,
    isSelected: Boolean,
    onSelect: () -> Unit,
    onPlay: (String) -> Unit,
    isUserVoice: Boolean = false,
    isDeleting: Boolean = false,
    onDelete: (() -> Unit)? = null
) {
    // Keyed on onPlay and voice, so the play button keeps one onClick instance until either
    // changes.
    val onPlayClick = remember(onPlay, voice) { PlayPreviewAction(onPlay, voice) }
    // The whole card and the radio button both call onSelect, so tapping anywhere on the row
    // selects the voice; the selected card gets a 2dp primary border instead of the default
    // outline.
    OutlinedCard(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clickable(onClick = onSelect),
        border = if (isSelected) {
            BorderStroke(2.dp, MaterialTheme.colorScheme.primary)
        } else {
            CardDefaults.outlinedCardBorder()
        }
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            RadioButton(selected = isSelected, onClick = onSelect)
            Column(modifier = Modifier.weight(1f)) {
                // A voice with a blank name is labelled by its voiceId, so the row never shows an
                // empty title.
                Text(
                    text = voice.name.ifBlank { voice.voiceId },
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // A non-blank description wins. Without one, user voices get a fixed label and
                // predefined voices get no subtitle, leaving a single-line row.
                val subtitle = voice.description?.takeIf { it.isNotBlank() }
                    ?: if (isUserVoice) "我的声音" else null
                if (subtitle != null) {
                    Text(
                        text = subtitle,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            IconButton(onClick = onPlayClick) {
                Icon(Icons.Default.PlayArrow, contentDescription = "试听${voice.name}")
            }
            // The delete area needs both isUserVoice and a non-null onDelete; for other voices
            // isDeleting has no effect.
            if (isUserVoice && onDelete != null) {
                if (isDeleting) {
                    // 24dp plus 12dp padding on each side gives 48dp, close to the icon button's
                    // touch target, so the row barely shifts when the button is swapped for the
                    // ring.
                    CircularProgressIndicator(
                        modifier = Modifier
                            .padding(12.dp)
                            .size(24.dp),
                        strokeWidth = 2.dp
                    )
                } else {
                    IconButton(onClick = onDelete) {
                        Icon(
                            Icons.Default.Delete,
                            contentDescription = "删除${voice.name}",
                            tint = MaterialTheme.colorScheme.error
                        )
                    }
                }
            }
        }
    }
}
