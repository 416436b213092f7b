/*
 * Lists subclasses as option cards, and tapping one only reports its id to the caller. When a card
 * is selected it expands to list its features one per line, and the step moves on only when
 * StepButtons' confirm is pressed.
 */
package com.galderen.ai.ui.components.dialogs.steps

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galderen.ai.dnd.data.Subclass

/**
 * 子职业（领域/誓言/学派…）选择：点选卡片只发送选择，"✅ 确认"后才进入下一步。
 *
 * @param onSubclassSelect 选中某个子职业（参数为子职业 id）
 */
@Composable
fun SubclassSelectionStep(
    subclasses: List<Subclass>,
    selectedSubclassId: String?,
    onSubclassSelect: (String) -> Unit,
    onConfirm: () -> Unit,
    onBack: () -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        LazyColumn(
            modifier = Modifier.weight(1f, fill = false),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Subclass ids are the list keys, so they must be unique.
            items(subclasses, key = { it.id }) { subclass ->
                val isSelected = subclass.id == selectedSubclassId
                // No subtitle is passed, so the card shows only the name and the description.
                StepOptionCard(
                    title = subclass.name,
                    description = subclass.description,
                    isSelected = isSelected,
                    onClick = { onSubclassSelect(subclass.id) }
                ) {
                    // 选中后展开特性列表
                    if (isSelected && subclass.features.isNotEmpty()) {
                        Column(modifier = Modifier.padding(top = 6.dp)) {
                            // Each feature line follows the same pattern. For example, level 3
                            // with the name "X" gives "Lv.3 X：" followed by the feature's
                            // description.
                            subclass.features.forEach { feature ->
                                Text(
                                    text = "Lv.${feature.level} ${feature.name}：${feature.description}",
                                    style = MaterialTheme.typography.bodySmall,
                                    modifier = Modifier.padding(vertical = 2.dp)
                                )
                            }
                        }
                    }
                }
            }
        }
        // Confirm is enabled only when selectedSubclassId is neither null nor blank.
        StepButtons(
            confirmEnabled = !selectedSubclassId.isNullOrBlank(),
            onConfirm = onConfirm,
            onBack = onBack
        )
    }
}
