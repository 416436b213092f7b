/*
 * Draws one entry of a lazy skills list for a given index: the index selects a DisplaySkill from
 * the list given at construction, which SkillRow renders, followed by a fixed gap.
 */
package com.galderen.ai.ui.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Содержимое элемента списка навыков: строка навыка и отступ 4.dp под ней.
 */
class StorySkillsItemContent16(
    private val items: List<DisplaySkill>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie in 0 until items.size, or List.get throws IndexOutOfBoundsException
        // during composition.
        val it = items[index]
        SkillRow(it)
        Spacer(Modifier.height(4.dp))
    }
}
