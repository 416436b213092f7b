/*
 * Renders one lazy-list row from a DisplaySkill list by drawing the skill at the given index with
 * SkillRow.
 */
package com.galderen.ai.ui.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** @suppress */
class SkillItemContent(
    private val items: List<DisplaySkill>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val skill = items[index]
        SkillRow(skill)
        // A 4 dp spacer follows every row to space out consecutive skills.
        Spacer(modifier = Modifier.height(4.dp))
    }
}
