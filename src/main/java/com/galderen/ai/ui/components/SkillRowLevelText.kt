/*
 * Renders a skill's level as small label text, padded 6 dp horizontally and 2 dp vertically.
 */
package com.galderen.ai.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SkillRowLevelText(
    private val skill: DisplaySkill
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = "${skill.level}级",
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            style = MaterialTheme.typography.labelSmall
        )
    }
}
