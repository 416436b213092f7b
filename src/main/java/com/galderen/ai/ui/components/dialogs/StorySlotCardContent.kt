/*
 * Draws one saved-story row: a text column with title, character summary, hit points and
 * last-played time, followed by rename and delete icon buttons. The card keeps no state of its
 * own. It only writes into the five MutableState holders passed in alongside the story. Tapping an
 * icon runs SelectStoryRenameAction or SelectStoryDeleteAction, which set the target story and
 * raise the matching dialog flag in that shared state.
 */
package com.galderen.ai.ui.components.dialogs

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.galderen.ai.ui.components.SaveSlotData

internal class StorySlotCardContent(
    private val story: SaveSlotData,
    private val storyToRename: MutableState<SaveSlotData?>,
    private val renameText: MutableState<String>,
    private val showRenameDialog: MutableState<Boolean>,
    private val storyToDelete: MutableState<SaveSlotData?>,
    private val showDeleteConfirm: MutableState<Boolean>
) {
    @Composable
    fun Content() {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f gives the text every bit of width the two icon buttons leave, so long text
            // is squeezed rather than pushing the buttons off the row.
            Column(
                Modifier.weight(1f)
            ) {
                // The title stays on one line and is cut with an ellipsis, so every row keeps the
                // same height.
                Text(
                    story.title,
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    "${story.characterName} | ${story.characterRace}${story.characterClass} Lv.${story.characterLevel}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // Current over maximum hit points, e.g. 7 and 12 give "❤️ 7/12".
                Text(
                    "❤️ ${story.currentHp}/${story.maxHp}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Text(
                    formatTimestamp(story.lastPlayedAt),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.outline
                )
            }
            // Keyed on story so the handler is rebuilt when this card shows a different story and
            // reused across other recompositions, keeping the onClick instance stable.
            val renameAction = remember(story) {
                SelectStoryRenameAction(
                    storyToRename,
                    story,
                    renameText,
                    showRenameDialog
                )
            }
            IconButton(
                onClick = renameAction
            ) {
                Icon(Icons.Default.Edit, contentDescription = null)
            }
            // Keyed the same way as the rename action; this handler deletes nothing itself, it
            // only sets the delete target and the confirm flag.
            val deleteAction = remember(story) {
                SelectStoryDeleteAction(
                    storyToDelete,
                    story,
                    showDeleteConfirm
                )
            }
            IconButton(
                onClick = deleteAction
            ) {
                Icon(Icons.Default.Delete, contentDescription = null)
            }
        }
    }
}
