/*
 * Lists the player character and the companion as clickable cards, each reporting the tapped
 * DndCharacter to onCharacterSelected. listOfNotNull drops whichever of the two is null, so zero,
 * one or two cards appear, player first. PartyMemberCard turns a character's fields into a header,
 * a race/class line, a resource line and condition chips. The card and its chips share one click
 * handler.
 */
package com.galderen.ai.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.galderen.ai.data.local.entity.DndCharacter

/**
 * 队伍信息：玩家角色与人偶角色；点成员打开其装备管理
 */
@Composable
fun StoryPartyDialog(
    playerCharacter: DndCharacter?,
    dollCharacter: DndCharacter?,
    onDismiss: () -> Unit,
    onCharacterSelected: (DndCharacter) -> Unit
) {
    // With both characters null, the list is empty and the hint text below is shown.
    val members = listOfNotNull(playerCharacter, dollCharacter)
    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text("👥 队伍", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Spacer(Modifier.size(12.dp))
                // With no members the hint is shown, and the Column below still composes but adds
                // no rows.
                if (members.isEmpty()) {
                    Text(
                        "队伍中还没有角色",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each card's click passes its own character, so the caller learns which
                    // member was tapped.
                    members.forEach { character ->
                        PartyMemberCard(character) { onCharacterSelected(character) }
                    }
                }
                TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) {
                    Text("关闭")
                }
            }
        }
    }
}

@Composable
private fun PartyMemberCard(character: DndCharacter, onClick: () -> Unit) {
    // Player and companion cards differ only by container colour and the 你/伙伴 tag, and both are
    // chosen from isPlayer.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (character.isPlayer) MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.5f)
            else MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.5f)
        )
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = character.name,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = if (character.isPlayer) "你" else "伙伴",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.outline
                )
            }
            // Race and class are joined with no separator, then Lv. and the level. A non-blank
            // subclass adds " · subclass". For example, race 精灵, class 法师, level 3 and subclass 塑能
            // give 精灵法师 Lv.3 · 塑能.
            Text(
                text = "${character.race}${character.characterClass} Lv.${character.level}" +
                    (character.subclass?.takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Text(
                text = buildList {
                    add("❤️ ${character.currentHp}/${character.maxHp}")
                    add("🛡️ AC ${character.currentAc}")
                    if (character.mpMax > 0) add("🔮 ${character.mpCurrent}/${character.mpMax}")
                    if (character.spMax > 0) add("⚔️ ${character.spCurrent}/${character.spMax}")
                }.joinToString("  "),
                style = MaterialTheme.typography.bodySmall
            )
            // 状态（目盲、中毒……）
            val conditions = character.conditions.mapNotNull { name ->
                ConditionType.entries.firstOrNull { it.name.equals(name.trim(), ignoreCase = true) }
            }
            // Each stored condition name is trimmed and compared case-insensitively with
            // ConditionType entry names. Names with no matching entry are dropped, and when none
            // match, no chip row is drawn.
            if (conditions.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    conditions.forEach { condition ->
                        val display = ConditionIcons.getDisplay(condition)
                        // Chips reuse the card's onClick, so tapping one reports the same
                        // character as tapping the card. The leading icon is omitted when
                        // ConditionIcons.getDisplay returns null.
                        AssistChip(
                            onClick = onClick,
                            label = { Text(ConditionIcons.getLabel(condition)) },
                            leadingIcon = display?.let {
                                { Icon(it.icon, contentDescription = null, tint = it.color, modifier = Modifier.size(16.dp)) }
                            },
                            colors = AssistChipDefaults.assistChipColors()
                        )
                    }
                }
            }
            // This is only a hint; the click is handled by the whole card.
            Text(
                text = "点击查看装备 >",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.align(Alignment.End)
            )
        }
    }
}
