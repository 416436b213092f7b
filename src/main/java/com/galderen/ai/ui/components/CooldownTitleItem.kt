/*
 * Draws a lazy-list section header for the cooldown abilities: one medium-weight title line with
 * their count, then an 8 dp gap.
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

internal class CooldownTitleItem(
    private val cooldownAbilities: List<DisplaySkill>
) {
    @Composable operator fun invoke(item: LazyItemScope) {
    // The title style copies the theme's titleMedium and overrides only the weight, so size and
    // colour follow the theme.
    Text("\u23F3 冷却技能 (${cooldownAbilities.size}个)", style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Medium))
    Spacer(Modifier.height(8.dp))
}
}
