/*
 * Lists feats as option cards. A tap only reports the feat id, and the caller passes the current
 * choice back in as selectedFeatId. The selected card adds its first benefit and a help button,
 * which opens a local details dialog showing the description, every benefit and any prerequisites.
 * Moving on is done only through the confirm button in StepButtons.
 */
package com.galderen.ai.ui.components.dialogs.steps

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galderen.ai.dnd.data.Feat
import com.galderen.ai.ui.components.dialogs.CloseFeatDetailCallback
import com.galderen.ai.ui.components.dialogs.FeatureCloseText
import com.galderen.ai.ui.components.dialogs.FeatHelpIcon
import com.galderen.ai.ui.components.dialogs.ShowFeatDetailAction

/**
 * 起始专长选择（可选步骤）：点选卡片只发送选择，"✅ 确认"后进入下一步；
 * 选中的专长可以点 ❓ 查看完整说明（效果与前置条件）。
 *
 * @param onFeatSelect 选中某个专长（参数为专长 id）
 */
@Composable
fun FeatSelectionStep(
    feats: List<Feat>,
    selectedFeatId: String?,
    onFeatSelect: (String) -> Unit,
    onConfirm: () -> Unit,
    onBack: () -> Unit
) {
    // This flag is local to the step. It only says whether the details dialog is requested, not
    // which feat the dialog shows.
    val showFeatDetail = remember { mutableStateOf(false) }
    // The lookup gives null when nothing is selected or the id is not in feats, and then the
    // details dialog is never shown.
    val selectedFeat = feats.firstOrNull { it.id == selectedFeatId }

    Column(modifier = Modifier.fillMaxWidth()) {
        LazyColumn(
            modifier = Modifier.weight(1f, fill = false),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Feat ids serve as LazyColumn keys, so they must be unique within feats.
            items(feats, key = { it.id }) { feat ->
                val isSelected = feat.id == selectedFeatId
                // The subtitle is the English name. StepOptionCard hides it when it is blank.
                StepOptionCard(
                    title = feat.name,
                    subtitle = feat.nameEn,
                    description = feat.description,
                    isSelected = isSelected,
                    onClick = { onFeatSelect(feat.id) }
                ) {
                    // The benefit row and the help button appear only on the selected card, so the
                    // details dialog always belongs to selectedFeat.
                    if (isSelected) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Shows only the first benefit, or an empty string when there are
                            // none. The full list is in the details dialog.
                            Text(
                                text = feat.benefits.firstOrNull().orEmpty(),
                                modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.bodySmall
                            )
                            // The action is remembered per state holder, so each recomposition
                            // reuses the same instance instead of building a new one.
                            IconButton(onClick = remember(showFeatDetail) { ShowFeatDetailAction(showFeatDetail) }) {
                                FeatHelpIcon()
                            }
                        }
                    }
                }
            }
        }
        // Confirm is enabled only when the id is neither null nor blank. Whether that id is in
        // feats is not checked here.
        StepButtons(
            confirmEnabled = !selectedFeatId.isNullOrBlank(),
            onConfirm = onConfirm,
            onBack = onBack
        )
    }

    // 专长详情
    if (showFeatDetail.value && selectedFeat != null) {
        // Dismissing and the close button share this one remembered callback.
        val onClose = remember(showFeatDetail) { CloseFeatDetailCallback(showFeatDetail) }
        AlertDialog(
            onDismissRequest = onClose,
            title = { Text(selectedFeat.name) },
            text = {
                Column {
                    Text(selectedFeat.description, style = MaterialTheme.typography.bodyMedium)
                    // Each benefit gets its own bullet line, so an empty benefits list adds no
                    // lines.
                    selectedFeat.benefits.forEach { benefit ->
                        Text("• $benefit", style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 4.dp))
                    }
                    // The prerequisites line is left out when the text is blank.
                    if (selectedFeat.prerequisites.isNotBlank()) {
                        Text(
                            "前置条件：${selectedFeat.prerequisites}",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.outline,
                            modifier = Modifier.padding(top = 8.dp)
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = onClose) {
                    // Close label from R.string.close. It needs this RowScope, which the button
                    // content provides.
                    FeatureCloseText()
                }
            }
        )
    }
}
