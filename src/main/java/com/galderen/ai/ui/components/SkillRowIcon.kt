/*
 * Draws an 18 dp arrow icon for a shared expanded flag: the arrow points up while expanded and
 * down while collapsed, tinted with the theme's onSurfaceVariant color.
 */
package com.galderen.ai.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SkillRowIcon(
    private val expanded: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading the state once here makes the icon recompose when the flag flips, and both the
        // arrow and the content description follow this one read.
        val expandedValue = expanded.value
        Icon(
            imageVector = if (expandedValue) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
            contentDescription = if (expandedValue) "收起" else "展开",
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
