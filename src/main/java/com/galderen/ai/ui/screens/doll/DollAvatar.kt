/*
 * Draws a circular avatar, choosing between an image and a one-letter fallback. A failure flag
 * tied to the current avatar decides which of the two is drawn.
 */
package com.galderen.ai.ui.screens.doll

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.io.File

/**
 * 圆形头像：有头像图片时显示图片，否则（或加载失败时）显示名字的第一个字
 */
@Composable
internal fun DollAvatar(
    avatar: String,
    name: String,
    modifier: Modifier = Modifier,
    size: Dp = 56.dp
) {
    // Keyed on avatar, so a new image path clears an earlier load failure and gets its own
    // attempt.
    var loadFailed by remember(avatar) { mutableStateOf(false) }
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.secondaryContainer),
        contentAlignment = Alignment.Center
    ) {
        // When onError fires, loadFailed flips and the next recomposition swaps the image for the
        // letter.
        if (avatar.isNotBlank() && !loadFailed) {
            AsyncImage(
                // 本地路径交给 Coil 时用 File，content:// 等仍按字符串处理
                model = if (avatar.startsWith("/")) File(avatar) else avatar,
                contentDescription = name,
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(size),
                onError = { loadFailed = true }
            )
        } else {
            // take(1) gives the first character, and an empty name shows "?". The font size scales
            // with the circle: the default 56dp gives 22.4sp and 72dp gives 28.8sp, overriding the
            // size from titleLarge.
            Text(
                text = name.take(1).ifEmpty { "?" },
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                fontSize = (size.value * 0.4f).sp,
                style = MaterialTheme.typography.titleLarge
            )
        }
    }
}
