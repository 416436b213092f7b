/*
 * Stacks a cropped image of the URI and a small round remove button in one clipped 64dp box. The
 * box is clickable and calls onClick, while the button sits at the top-right corner and calls
 * onRemove. Because the button is drawn after the image, it is the topmost layer, so taps inside
 * its 20dp area go to onRemove and do not reach the box's preview handler. Nothing here loads or
 * holds state; the caller owns the list of pending URIs and decides what removal does.
 */
package com.galderen.ai.ui.components

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * 待发送图片的 64dp 缩略图：点击预览，右上角按钮移除（与 ChatInputBarImageItem 外观一致）
 */
@Composable
fun PendingImageThumbnail(
    uri: Uri,
    onClick: () -> Unit,
    onRemove: () -> Unit
) {
    Box(
        modifier = Modifier
            .size(64.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.TopStart
    ) {
        // Crop fills the whole square and cuts off overflow, so images that are not square lose
        // their edges.
        AsyncImage(
            model = uri,
            contentDescription = "待发送图片",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        IconButton(
            onClick = onRemove,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .size(20.dp)
                .background(Color.Black.copy(alpha = 0.5f), CircleShape)
        ) {
            Icon(
                Icons.Default.Close,
                contentDescription = "删除",
                tint = Color.White,
                modifier = Modifier.size(14.dp)
            )
        }
    }
}
