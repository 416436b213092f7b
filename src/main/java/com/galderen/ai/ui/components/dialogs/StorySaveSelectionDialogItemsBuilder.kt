/*
 * Turns a list of saved stories into rows of a lazy list, one clickable card per SaveSlotData that
 * passes the chosen story to onSelectStory. Because the class implements Function1 over
 * LazyListScope, an instance can be given wherever a list-content lambda is expected. Each card's
 * content shares the caller's rename and delete state holders.
 */
package com.galderen.ai.ui.components.dialogs

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.galderen.ai.ui.components.SaveSlotData

internal class StorySaveSelectionDialogItemsBuilder(
    private val stories: List<SaveSlotData>,
    private val onSelectStory: (SaveSlotData) -> Unit,
    private val storyToRename: MutableState<SaveSlotData?>,
    private val renameText: MutableState<String>,
    private val showRenameDialog: MutableState<Boolean>,
    private val storyToDelete: MutableState<SaveSlotData?>,
    private val showDeleteConfirm: MutableState<Boolean>
) : Function1<LazyListScope, Unit> {
    /**
     * An empty stories list adds no rows.
     */
    override fun invoke(scope: LazyListScope) {
        scope.itemsIndexed(
            items = stories,
            key = StorySlotKey
        ) { _, data ->
            Card(
                onClick = remember(onSelectStory, data) { { onSelectStory(data) } },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant
                )
            ) {
                // Card content gets the very MutableState objects held here, so any write it makes
                // is seen by whoever created and reads them.
                StorySlotCardContent(data,storyToRename,renameText,showRenameDialog,storyToDelete,showDeleteConfirm).Content()
            }
        }
    }

}
