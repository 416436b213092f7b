/*
 * Draws one pending-image thumbnail for a lazy row. Tapping the 64dp tile writes its URI into the
 * shared preview state, and the small close button in the top-right corner passes the item's index
 * to the removal callback. The URI is looked up by index in the shared list, so the index has to
 * match the list the row was built from.
 */
package com.galderen.ai.ui.components

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * Holds the list, preview state and removal callback; the row content builds a new instance for
 * each item it draws.
 */
internal class ChatInputBarImageItem(
    private val items: List<Uri>,
    private val previewImageUri: MutableState<Uri?>,
    private val onRemoveImage: (Int) -> Unit
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        // Throws if index is outside items; the row's item count keeps it in range.
        val uri = items[index]
        // Clip comes before background and clickable, so the surface color and the tap area both
        // take the 8dp rounded corners.
        Box(
            modifier = Modifier
                .size(64.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .clickable(onClick = ChatInputBarPreviewAction(uri, previewImageUri)),
            contentAlignment = Alignment.TopStart
        ) {
            // Crop fills the square tile and cuts off the edges of non-square images.
            AsyncImage(
                model = uri,
                contentDescription = "待发送图片",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // The button is declared after the image, so it is drawn on top of it; removal
            // receives the index captured when this item was composed, not the URI.
            IconButton(
                onClick = ChatInputBarRemoveAction(onRemoveImage, index),
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(20.dp)
                    .background(Color.Black.copy(alpha = 0.5f), CircleShape)
            ) {
                // The 14dp icon sits inside the 20dp translucent black circle.
                Icon(
                    Icons.Default.Close,
                    contentDescription = "删除",
                    tint = Color.White,
                    modifier = Modifier.size(14.dp)
                )
            }
        }
    }
}
