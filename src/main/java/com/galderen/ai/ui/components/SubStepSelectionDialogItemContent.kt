/*
 * Shows the SelectableItem held in a shared MutableState as a brief description, an optional
 * divider with the longer description, and an optional row of tag chips. Each section reads
 * showDetailItem.value inside the composable, so Compose recomposes the view when another holder
 * writes a new item. Each read uses !!, so a null value throws on the first Text.
 */
package com.galderen.ai.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Detail view of the item currently held in showDetailItem; the item must be set.
internal class SubStepSelectionDialogItemContent(
    private val showDetailItem: MutableState<SelectableItem?>,
) {
    @Composable
    fun invoke() {
        Text(
            text = this.showDetailItem.value!!.briefDescription,
            modifier = Modifier.padding(
                bottom = 12.dp,
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // isBlank means an empty or whitespace-only description, such as "  ", shows neither the
        // divider nor the text.
        if (!this.showDetailItem.value!!.detailDescription.isBlank()) {
            HorizontalDivider(
                modifier = Modifier.padding(
                    vertical = 8.dp,
                ),
            )
            Text(
                text = this.showDetailItem.value!!.detailDescription,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // The spacer and chip row appear only when at least one tag exists.
        if (!this.showDetailItem.value!!.extraTags.isEmpty()) {
            Spacer(
                modifier = Modifier.height(12.dp),
            )
            // This alias refers to the same MutableState, so the loop below reads the current
            // value.
            val detailDescriptionSection = this.showDetailItem
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for (string in detailDescriptionSection.value!!.extraTags) {
                    // The empty onClick leaves the chips display-only.
                    SuggestionChip(
                        onClick = {},
                        label = { Text(text = string) },
                    )
                }
            }
        }
    }
}
