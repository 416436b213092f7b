/*
 * Shows the subrace choices as a scrollable list of cards above the step's back and confirm
 * buttons. Tapping a card, or any trait chip on it, only reports that subrace's id through
 * onSubraceSelect. The caller passes the chosen id back as selectedSubraceId, which highlights the
 * matching card and enables confirm. abilityNameCn turns ability keys into Chinese labels for each
 * card's bonus subtitle.
 */
package com.galderen.ai.ui.components.dialogs.steps

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galderen.ai.dnd.data.Race

/**
 * 种族分支（亚种）选择：点选卡片只发送选择，"✅ 确认"后才进入下一步。
 *
 * @param onSubraceSelect 选中某个亚种（参数为亚种 id）
 */
@Composable
fun SubraceSelectionStep(
    subraces: List<Race>,
    selectedSubraceId: String?,
    onSubraceSelect: (String) -> Unit,
    onConfirm: () -> Unit,
    onBack: () -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // weight(1f, fill = false) lets the list be shorter than the space left but never taller,
        // so StepButtons stays on screen however many subraces there are.
        LazyColumn(
            modifier = Modifier.weight(1f, fill = false),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Item keys are the subrace ids, so ids must be unique: LazyColumn rejects duplicate
            // keys.
            items(subraces, key = { it.id }) { race ->
                val bonuses = race.abilityBonuses.entries.joinToString(" ") { (ability, bonus) ->
                    "${abilityNameCn(ability)}+$bonus"
                }
                // For bonuses {dexterity=2, intelligence=1} the bonus text is "敏捷+2 智力+1" in map
                // iteration order. The blank filter drops an empty nameEn or empty bonus text, so
                // no stray " · " appears.
                StepOptionCard(
                    title = race.name,
                    subtitle = listOf(race.nameEn, bonuses).filter { it.isNotBlank() }.joinToString(" · "),
                    description = race.description,
                    isSelected = race.id == selectedSubraceId,
                    onClick = { onSubraceSelect(race.id) }
                ) {
                    // With no traits, no chip row is added, which avoids its 6.dp top padding.
                    if (race.traits.isNotEmpty()) {
                        FlowRowLayout(modifier = Modifier.padding(top = 6.dp)) {
                            race.traits.forEach { trait ->
                                AssistChip(onClick = { onSubraceSelect(race.id) }, label = { Text(trait.name) })
                            }
                        }
                    }
                }
            }
        }
        // Confirm only checks that some non-blank id is selected, not that it belongs to subraces.
        StepButtons(
            confirmEnabled = !selectedSubraceId.isNullOrBlank(),
            onConfirm = onConfirm,
            onBack = onBack
        )
    }
}

/** 属性键（strength…）的中文名；未知键原样返回 */
internal fun abilityNameCn(ability: String): String = when (ability.lowercase()) {
    "strength" -> "力量"
    "dexterity" -> "敏捷"
    "constitution" -> "体质"
    "intelligence" -> "智力"
    "wisdom" -> "感知"
    "charisma" -> "魅力"
    else -> ability
}
