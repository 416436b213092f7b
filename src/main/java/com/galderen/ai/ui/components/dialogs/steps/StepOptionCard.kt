/*
 * Provides the shared building blocks of the selection steps: an option card with a selected state
 * and an extra slot, the "已选择" badge, the back and confirm buttons, and a wrapping row layout. The
 * steps compose StepOptionCard per item and end with StepButtons. FlowRowLayout measures its
 * children into rows and leaves their final positions to the placement function it is given.
 */
package com.galderen.ai.ui.components.dialogs.steps

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 选择步骤中的一张选项卡片：名称、可选的副标题与描述，选中时为 primaryContainer 底色并带"已选择"徽章。
 */
@Composable
internal fun StepOptionCard(
    title: String,
    description: String,
    isSelected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    subtitle: String = "",
    extra: @Composable () -> Unit = {}
) {
    // The caller's modifier comes first in the chain, and the click covers the whole card. Only
    // the container color changes with isSelected.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (isSelected) MaterialTheme.colorScheme.primaryContainer
            else MaterialTheme.colorScheme.surfaceVariant
        )
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            // The weighted title takes the free width, so the badge sits at the end of the row.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold)
                )
                // The badge is drawn only when the card is selected. SelectedBadgeText uses
                // onPrimary, which is why it sits on a primary Surface.
                if (isSelected) {
                    Surface(
                        shape = RoundedCornerShape(6.dp),
                        color = MaterialTheme.colorScheme.primary
                    ) {
                        SelectedBadgeText()
                    }
                }
            }
            // A blank subtitle is left out, so callers that omit it get no empty line.
            if (subtitle.isNotBlank()) {
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.outline
                )
            }
            // The 4.dp gap is added only when a description is shown.
            if (description.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = description,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // Whatever the caller passes as extra is drawn last, below the description.
            extra()
        }
    }
}

/** 选中卡片上的徽章文字（onPrimary，需要 primary 底色） */
@Composable
internal fun SelectedBadgeText() {
    Text(
        text = "已选择",
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
        color = MaterialTheme.colorScheme.onPrimary,
        style = MaterialTheme.typography.labelSmall
    )
}

/**
 * 步骤底部按钮："⬅️ 上一步" 与 "✅ 确认"（未选择时确认不可点）
 */
@Composable
internal fun StepButtons(
    confirmEnabled: Boolean,
    onConfirm: () -> Unit,
    onBack: () -> Unit
) {
    // Arrangement.End keeps both buttons grouped at the end, with back placed before confirm.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        horizontalArrangement = Arrangement.End
    ) {
        OutlinedButton(onClick = onBack) {
            Text("⬅️ 上一步")
        }
        Spacer(Modifier.width(8.dp))
        // When confirmEnabled is false the button cannot be tapped, so onConfirm cannot fire.
        Button(onClick = onConfirm, enabled = confirmEnabled) {
            Text("✅ 确认")
        }
    }
}

/**
 * 自动换行的横向排列（标签、特性等小块），行内间距 hGap，行间距 vGap。
 *
 * @param placement 按行摆放已测量的子项；默认 buildFlowRowPlacement
 */
@Composable
internal fun FlowRowLayout(
    modifier: Modifier = Modifier,
    horizontalArrangement: Arrangement.Horizontal = Arrangement.Start,
    hGap: Dp = 6.dp,
    vGap: Dp = 6.dp,
    placement: (
        rows: List<List<Placeable>>,
        horizontalArrangement: Arrangement.Horizontal,
        constraints: androidx.compose.ui.unit.Constraints,
        rowWidths: List<Int>,
        rowHeights: List<Int>,
        vGapPx: Int,
        hGapPx: Int
    ) -> Placeable.PlacementScope.() -> Unit = ::buildFlowRowPlacement,
    content: @Composable () -> Unit
) {
    // Measures every child once, groups the results into rows greedily, and then sizes the layout
    // from those rows.
    Layout(content = content, modifier = modifier) { measurables, constraints ->
        val hGapPx = hGap.roundToPx()
        val vGapPx = vGap.roundToPx()
        // Setting the minimums to 0 lets each child take its natural size while still respecting
        // the parent's maximums.
        val childConstraints = constraints.copy(minWidth = 0, minHeight = 0)
        val rows = mutableListOf<MutableList<Placeable>>()
        val rowWidths = mutableListOf<Int>()
        val rowHeights = mutableListOf<Int>()
        var current = mutableListOf<Placeable>()
        var currentWidth = 0
        var currentHeight = 0
        measurables.forEach { measurable ->
            val placeable = measurable.measure(childConstraints)
            // The first child in a row needs no gap, and each later child adds hGapPx in front of
            // it.
            val needed = if (current.isEmpty()) placeable.width else currentWidth + hGapPx + placeable.width
            // For example, with maxWidth 100, a 6 px gap and widths 40, 40, 30, the first row
            // grows to 40 and then 86. The third child would need 122, so it starts a new row. A
            // child wider than maxWidth still ends up alone in its own row.
            if (current.isNotEmpty() && needed > constraints.maxWidth) {
                rows.add(current); rowWidths.add(currentWidth); rowHeights.add(currentHeight)
                current = mutableListOf(placeable)
                currentWidth = placeable.width
                currentHeight = placeable.height
            } else {
                current.add(placeable)
                currentWidth = needed
                // A row's height is its tallest child. rowWidths records the row widths including
                // the gaps.
                currentHeight = maxOf(currentHeight, placeable.height)
            }
        }
        // Flushes the last row, which the loop never closes itself. With no children nothing is
        // added.
        if (current.isNotEmpty()) {
            rows.add(current); rowWidths.add(currentWidth); rowHeights.add(currentHeight)
        }
        // A bounded width fills maxWidth. An unbounded width uses the widest row, or 0 when there
        // are no rows.
        val width = if (constraints.hasBoundedWidth) constraints.maxWidth else (rowWidths.maxOrNull() ?: 0)
        // Gaps go only between rows. For example, two rows 20 px tall with a 6 px gap give 46.
        // With zero rows the gap count is coerced from -1 to 0.
        val height = rowHeights.sum() + vGapPx * (rows.size - 1).coerceAtLeast(0)
        layout(width, height.coerceIn(constraints.minHeight, constraints.maxHeight)) {
            // placement returns a PlacementScope extension lambda, which is invoked here with this
            // scope as its receiver.
            placement(rows, horizontalArrangement, constraints, rowWidths, rowHeights, vGapPx, hGapPx)(this)
        }
    }
}
