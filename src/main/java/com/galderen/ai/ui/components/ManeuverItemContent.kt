/*
 * Draws one lazy-list row by showing the string at the given index as a ManeuverCard.
 */
package com.galderen.ai.ui.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** @suppress */
class ManeuverItemContent(
    private val items: List<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        ManeuverCard(item)
        // Adds a 4 dp gap beneath each card so consecutive rows are spaced apart.
        Spacer(modifier = Modifier.height(4.dp))
    }
}
