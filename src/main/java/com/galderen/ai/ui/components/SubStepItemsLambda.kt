/*
 * Renders selectable sub-step items as lazy-list content: the class is a function object invoked
 * with a LazyListScope, adding one card per pool entry. For each item it derives selected and
 * disabled state from selectedIds and maxSelectCount, sends taps to onToggle with the item's id,
 * and passes showDetailItem through to subStepCardContent.
 */
package com.galderen.ai.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp

internal class SubStepItemsLambda(
    val pool: List<SelectableItem>,
    val selectedIds: Set<String>,
    val maxSelectCount: Int,
    val onToggle: (String) -> Unit,
    val showDetailItem: MutableState<SelectableItem?>,
) : Function1<LazyListScope, Unit> {
    override fun invoke(scope: LazyListScope) {
        scope.items(pool) { item ->
            val isSelected = item.id in selectedIds
            // Only unselected items are blocked by the cap. With maxSelectCount 3 and three ids
            // selected, every other item turns disabled, while the three selected ones stay
            // tappable so they can be deselected.
            val maxReached = selectedIds.size >= maxSelectCount && !isSelected
            val isDisabled = item.disabled || maxReached

            // 选中项使用 primaryContainer 背景；不可选的项半透明且不响应点击
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 3.dp)
                    .then(
                        if (isDisabled) {
                            // Disabled cards get no clickable modifier, so taps on them do
                            // nothing.
                            Modifier.alpha(0.45f)
                        } else {
                            // Keyed on onToggle and item, so the click lambda is rebuilt only when
                            // either of them changes.
                            val clickAction = remember(onToggle, item) {
                                { onToggle(item.id) }
                            }
                            Modifier.clickable(onClick = clickAction)
                        },
                    ),
                shape = RoundedCornerShape(10.dp),
                colors = CardDefaults.cardColors(
                    containerColor = if (isSelected) {
                        MaterialTheme.colorScheme.primaryContainer
                    } else {
                        MaterialTheme.colorScheme.surfaceVariant
                    }
                ),
            ) {
                subStepCardContent(
                    item = item,
                    maxReached = maxReached,
                    isSelected = isSelected,
                    showDetailItem = showDetailItem,
                )
            }
        }
    }
}
