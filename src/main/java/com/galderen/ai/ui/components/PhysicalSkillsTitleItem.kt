/*
 * Draws the physical skill section header for a lazy list: a title line giving how many skills are
 * listed, then an 8 dp gap.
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

internal class PhysicalSkillsTitleItem(
    private val physicalSkills: List<DisplaySkill>
) {
    @Composable operator fun invoke(item: LazyItemScope) {
    // With three skills the title ends in (3个), because the size goes straight into the template.
    Text("\uD83D\uDCAA 体术技能 (${physicalSkills.size}个)", style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Medium))
    Spacer(Modifier.height(8.dp))
}
}
