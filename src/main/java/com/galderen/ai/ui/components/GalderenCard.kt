/*
 * Wraps the Material 3 Card as a full-width section with surface and onSurface colors and 2dp
 * elevation. The card becomes clickable only when an onClick handler is given, so the same
 * composable serves both interactive rows and passive information blocks. The content runs in
 * ColumnScope, so children stack vertically unless they bring their own Row. The preview shows one
 * card of each kind inside GalderenTheme.
 */
package com.galderen.ai.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.galderen.ai.ui.theme.GalderenTheme

// ═══ GalderenCard ════════════════════════════════════════════════════════

/**
 * Карточка-секция Врагмита. Основной строительный блок UI.
 * Цвета из MaterialTheme — при смене темы обновляется автоматически.
 */
@Composable
fun GalderenCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    // The caller's modifier comes first, then fillMaxWidth, then clickable. This way, padding from
    // the caller sits outside the click area. A null onClick appends the empty Modifier, so a
    // passive card gets no click handling or ripple at all.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface,
            contentColor = MaterialTheme.colorScheme.onSurface
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
        content = content
    )
}

@Preview(showBackground = true, widthDp = 360)
@Composable
fun GalderenCardPreview() {
    GalderenTheme {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Интерактивная — строка инвентаря
            GalderenCard(onClick = {}) {
                // The card adds no inner padding of its own, so each row supplies its own 12dp
                // padding.
                Row(modifier = Modifier.padding(12.dp)) {
                    // The icon gets a fixed 36dp width so that the text column starts at the same
                    // offset in every row, whatever the glyph width.
                    Text("⚔", modifier = Modifier.width(36.dp))
                    Column(modifier = Modifier.padding(start = 8.dp)) {
                        Text("Меч здравых мыслей", style = MaterialTheme.typography.bodyMedium)
                        // The secondary line uses the smaller labelSmall style and
                        // onSurfaceVariant so it reads as subordinate to the name above it.
                        Text(
                            "2d8+4 · хар. Интеллект",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
            // Информационная — щит (пассивный)
            GalderenCard {
                Row(modifier = Modifier.padding(12.dp)) {
                    // This card is given no onClick, so it shows the non-clickable path. Its muted
                    // onSurfaceVariant text marks it as passive.
                    Text(
                        "🛡 Щит Опровержения  +2 AC",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
    }
}
