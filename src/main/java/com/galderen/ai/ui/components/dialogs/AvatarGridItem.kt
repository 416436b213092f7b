/*
 * Builds grid content that adds one circular, clickable avatar cell for each preset.
 */
package com.galderen.ai.ui.components.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.galderen.ai.dnd.AvatarPresets

/**
 * Returns a `LazyGridScope` extension lambda rather than drawing anything itself, so it only takes
 * effect when a lazy grid runs it. An empty list adds no cells.
 */
@Composable
internal fun AvatarGridItem(
    presets: List<AvatarPresets.Preset>,
    onAvatarSelected: (String) -> Unit,
): LazyGridScope.() -> Unit = {

    items(presets.size) { index ->
        val preset = presets[index]
        // The modifier order matters. `aspectRatio` makes the cell square before `clip`, so the
        // shape is a circle. Clipping before `background` and `clickable` keeps the fill and the
        // click ripple inside it, and the border uses the same `CircleShape`.
        Box(
            modifier = Modifier
                .aspectRatio(1f)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .border(2.dp, MaterialTheme.colorScheme.outline, CircleShape)
                .clickable { onAvatarSelected(AvatarPresets.localAssetPath(preset.fileName)) },
            contentAlignment = Alignment.Center,
        ) {
            // `AssetAvatar` gets the bare file name and the preset label for accessibility.
            AssetAvatar(
                fileName = preset.fileName,
                contentDescription = preset.label,
            )
        }
    }
}
