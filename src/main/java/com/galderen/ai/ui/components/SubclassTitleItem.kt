/*
 * Draws the subclass header in a lazy list: 8 dp above, a title naming the character's subclass,
 * then 8 dp below.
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

import com.galderen.ai.data.local.entity.DndCharacter

internal class SubclassTitleItem(
    private val chr: DndCharacter
) {
    @Composable operator fun invoke(item: LazyItemScope) {
    Spacer(Modifier.height(8.dp))
    // chr.subclass goes into the string template as it is, so if it is null the title shows the
    // text null.
    Text("\uD83C\uDFDB\uFE0F 子职业: ${chr.subclass}", style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Medium))
    Spacer(Modifier.height(8.dp))
}
}
