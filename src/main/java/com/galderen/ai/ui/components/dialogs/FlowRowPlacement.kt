/*
 * Places flow-layout rows that are already measured. Rows stack downward, and each row's items run
 * along the line, shifted for End or Center alignment. It relies on rowWidths and rowHeights being
 * indexed in step with rows.
 */
package com.galderen.ai.ui.components.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Arrangement.Horizontal
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.Placeable.PlacementScope
import androidx.compose.ui.unit.Constraints

internal class FlowRowPlacement(
    private val rows: List<List<Placeable>>,
    private val horizontalArrangement: Horizontal,
    private val constraints: Constraints,
    private val rowWidths: List<Int>,
    private val rowHeights: List<Int>,
    private val vGapPx: Int,
    private val hGapPx: Int,
) : Function1<PlacementScope, Unit> {
    override operator fun invoke(scope: PlacementScope) {
        var y = 0
        rows.forEachIndexed { index, row ->
            // Only End and Center shift the row; the spaced arrangements start at the left edge
            val extraSpace =
                if (horizontalArrangement == Arrangement.Start || horizontalArrangement == Arrangement.SpaceBetween || horizontalArrangement == Arrangement.SpaceEvenly || horizontalArrangement == Arrangement.SpaceAround) {
                    0
                } else if (horizontalArrangement == Arrangement.End) {
                    // Row is pushed flush right: with maxWidth 300 and row width 200, the first
                    // item starts at x 100.
                    constraints.maxWidth - rowWidths.get(index)
                } else if (horizontalArrangement == Arrangement.Center) {
                    (constraints.maxWidth - rowWidths.get(index)) / 2
                } else {
                    0
                }
            var x = extraSpace
            row.forEachIndexed { placeableIndex, placeable ->
                with(scope) { placeable.placeRelative(x, y) }
                // The gap is added only between items, so the row ends at its last item's edge.
                x += placeable.width + (if (placeableIndex < row.size - 1) hGapPx else 0)
            }
            // Rows advance by their measured height, and no gap follows the last row.
            y += rowHeights.get(index) + (if (index < rows.size - 1) vGapPx else 0)
        }
    }
}
