/*
 * Draws the maneuver section header in a lazy list: 8 dp above, a medium-weight title with the
 * maneuver count, then 8 dp below.
 */
package com.galderen.ai.ui.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class ManeuversTitleItem(
    private val maneuvers: List<String>
) {
    @Composable operator fun invoke(item: LazyItemScope) {
    // Unlike the class feature, cooldown, physical skill and spell headers, this one also pads
    // above the title.
    Spacer(Modifier.height(8.dp))
    Text("\uD83C\uDFAF 战技 (${maneuvers.size}个)", style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Medium))
    Spacer(Modifier.height(8.dp))
}
}
