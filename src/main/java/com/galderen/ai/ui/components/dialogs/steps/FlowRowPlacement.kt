/*
 * Builds the placement step for rows that are already measured, using the given row widths and
 * heights to position each placeable.
 */
package com.galderen.ai.ui.components.dialogs.steps

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints

// Places each row's items left to right, stacking rows with the vertical gap between them.
internal fun buildFlowRowPlacement(
    rows: List<List<Placeable>>,
    horizontalArrangement: Arrangement.Horizontal,
    constraints: Constraints,
    rowWidths: List<Int>,
    rowHeights: List<Int>,
    vGapPx: Int,
    hGapPx: Int
): Placeable.PlacementScope.() -> Unit = {
    var y = 0
    rows.forEachIndexed { i, r ->
        val maxWidth = constraints.maxWidth
        // SpaceBetween, SpaceEvenly and SpaceAround start at 0 like Start, so only Center and End
        // shift the row.
        var x = when (horizontalArrangement) {
            Arrangement.Start, Arrangement.SpaceBetween, Arrangement.SpaceEvenly, Arrangement.SpaceAround -> 0
            // For example, maxWidth 300 and a row width of 200 give x = 50.
            Arrangement.Center -> (maxWidth - rowWidths[i]) / 2
            Arrangement.End -> maxWidth - rowWidths[i]
            else -> 0
        }
        r.forEachIndexed { j, p ->
            p.placeRelative(x, y)
            // The gap goes only between items, so widths 40 and 60 with a gap of 8 put them at 0
            // and 48.
            x += p.width + if (j < r.size - 1) hGapPx else 0
        }
        // Rows likewise get no trailing gap after the last one.
        y += (rowHeights[i] + if (i < rows.size - 1) vGapPx else 0)
    }
}
