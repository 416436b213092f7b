/*
 * Draws one step of a point-buy attribute screen: a header card showing how many points remain,
 * six adjustable attribute rows, and a one-line rule hint. The composable holds no state of its
 * own. The caller passes in the six scores and the remaining points, and every button press is
 * sent back through onIncrease or onDecrease with a lowercase attribute key such as "strength".
 * The screen only changes after the caller recomposes it with new values. Each row derives its
 * displayed modifier from calculateModifier, and its button enablement from the 8–15 bounds and
 * the remaining points.
 */
package com.galderen.ai.ui.components.dialogs.steps

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The key strings passed to onIncrease and onDecrease are fixed literals per row, so the caller's
 * handler must recognise exactly "strength", "dexterity", "constitution", "intelligence", "wisdom"
 * and "charisma".
 */
@Composable
fun AttributesStep(
    strength: Int,
    dexterity: Int,
    constitution: Int,
    intelligence: Int,
    wisdom: Int,
    charisma: Int,
    remainingPoints: Int,
    onIncrease: (String) -> Unit,
    onDecrease: (String) -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // ✅ 点数信息（状态指示）
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            colors = CardDefaults.cardColors(
                containerColor = when {
                    // A positive balance uses primaryContainer; zero, or any negative value the
                    // caller passes, falls through to tertiaryContainer, and the badge below
                    // switches between primary and tertiary the same way.
                    remainingPoints > 0 -> MaterialTheme.colorScheme.primaryContainer
                    else -> MaterialTheme.colorScheme.tertiaryContainer
                }
            )
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "🎯 购点法",
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                )
                // ✅ 剩余点数徽章
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = if (remainingPoints > 0) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.tertiary
                ) {
                    // buildRemainingPointsText returns a composable lambda that is invoked
                    // immediately, so it is emitted inside this Surface and picks up the content
                    // colour the Surface provides for its primary or tertiary background.
                    buildRemainingPointsText(remainingPoints)()
                }
            }
        }

        Spacer(modifier = Modifier.height(16.dp))

        // ✅ 6属性调整（Compact横向布局）
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Every row follows the same rule: plus is enabled only while remainingPoints is above
            // zero and the score is below 15, and minus only while the score is above 8, so
            // buttons alone keep scores within 8–15.
            AttributeRow(
                name = "力量 (STR)",
                value = strength,
                modifier = calculateModifier(strength),
                onIncrease = buildIncreaseAction(onIncrease, "strength"),
                onDecrease = buildDecreaseAction(onDecrease, "strength"),
                canIncrease = remainingPoints > 0 && strength < 15,
                canDecrease = strength > 8
            )
            // The wrapped callbacks returned by buildIncreaseAction and buildDecreaseAction are
            // used as the row's zero-argument click handlers, binding the key for this attribute.
            AttributeRow(
                name = "敏捷 (DEX)",
                value = dexterity,
                modifier = calculateModifier(dexterity),
                onIncrease = buildIncreaseAction(onIncrease, "dexterity"),
                onDecrease = buildDecreaseAction(onDecrease, "dexterity"),
                canIncrease = remainingPoints > 0 && dexterity < 15,
                canDecrease = dexterity > 8
            )
            AttributeRow(
                name = "体质 (CON)",
                value = constitution,
                modifier = calculateModifier(constitution),
                onIncrease = buildIncreaseAction(onIncrease, "constitution"),
                onDecrease = buildDecreaseAction(onDecrease, "constitution"),
                canIncrease = remainingPoints > 0 && constitution < 15,
                canDecrease = constitution > 8
            )
            AttributeRow(
                name = "智力 (INT)",
                value = intelligence,
                modifier = calculateModifier(intelligence),
                onIncrease = buildIncreaseAction(onIncrease, "intelligence"),
                onDecrease = buildDecreaseAction(onDecrease, "intelligence"),
                canIncrease = remainingPoints > 0 && intelligence < 15,
                canDecrease = intelligence > 8
            )
            AttributeRow(
                name = "感知 (WIS)",
                value = wisdom,
                modifier = calculateModifier(wisdom),
                onIncrease = buildIncreaseAction(onIncrease, "wisdom"),
                onDecrease = buildDecreaseAction(onDecrease, "wisdom"),
                canIncrease = remainingPoints > 0 && wisdom < 15,
                canDecrease = wisdom > 8
            )
            AttributeRow(
                name = "魅力 (CHA)",
                value = charisma,
                modifier = calculateModifier(charisma),
                onIncrease = buildIncreaseAction(onIncrease, "charisma"),
                onDecrease = buildDecreaseAction(onDecrease, "charisma"),
                canIncrease = remainingPoints > 0 && charisma < 15,
                canDecrease = charisma > 8
            )
        }

        Spacer(modifier = Modifier.height(8.dp))

        // ✅ 规则提示
        Text(
            "💡 属性范围: 8-15 | 8-13点消耗1点 | 14-15点消耗2点",
            color = MaterialTheme.colorScheme.outline,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Purely presentational: it never checks bounds itself and relies on the caller's canIncrease and
 * canDecrease flags to enable or disable the buttons.
 */
@Composable
private fun AttributeRow(
    name: String,
    value: Int,
    modifier: Int,
    onIncrease: () -> Unit,
    onDecrease: () -> Unit,
    canIncrease: Boolean,
    canDecrease: Boolean
) {
    // Negative Ints already render with a minus sign, so only non-negatives get an explicit plus;
    // for example, 0 shows "+0", 2 shows "+2" and -1 shows "-1".
    val modifierText = if (modifier >= 0) "+$modifier" else "$modifier"

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f)
        )
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // ✅ 属性名称
            Text(
                name,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge
            )

            // ✅ 控制 + 数值显示（水平排列）
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // ➖ 按钮
                IconButton(
                    onClick = onDecrease,
                    modifier = Modifier.size(36.dp),
                    enabled = canDecrease
                ) {
                    // The minus icon is built from the score value, while the plus icon below is
                    // built from canIncrease, so the two buttons get their icon content from
                    // different inputs.
                    buildDecreaseIcon(value)()
                }

                // ✅ 数值徽章
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = MaterialTheme.colorScheme.primaryContainer
                ) {
                    // This receives the already-signed modifierText rather than the raw Int, so
                    // the sign formatting lives only in AttributeRow.
                    AttributeValueBadge(value, modifierText)
                }

                // ➕ 按钮
                IconButton(
                    onClick = onIncrease,
                    modifier = Modifier.size(36.dp),
                    enabled = canIncrease
                ) {
                    buildIncreaseIcon(canIncrease)()
                }
            }
        }
    }
}

/** 数值徽章：属性值与修正值，例如 "14 (+2)" */
@Composable
private fun AttributeValueBadge(value: Int, modifierText: String) {
    Text(
        "$value ($modifierText)",
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        color = MaterialTheme.colorScheme.onPrimaryContainer,
        style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold)
    )
}

// ✅ 修正modifier计算: (属性值-10)/2，向下取整
private fun calculateModifier(value: Int): Int {
    // floorDiv rounds toward negative infinity, which matters for odd scores under 10: 9 gives
    // floorDiv(-1, 2) = -1, where plain integer division would give 0. Across the allowed range, 8
    // gives -1, 13 gives +1 and 15 gives +2.
    return Math.floorDiv(value - 10, 2)
}
