/*
 * Draws a fixed 110×48 dp outlined box showing one of three things: a spinner while loading, the
 * captcha decoded from its Base64 string, or a "点击获取" prompt when nothing decodes. When not
 * loading, any tap on the box calls onRefresh, which also fetches the first image. Decoding is
 * done once per string through remember, not on every recomposition.
 */
package com.galderen.ai.ui.screens.auth

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

/**
 * 图形验证码图片（注册、忘记密码共用）
 * captchaImage 是接口 api/captcha/generate 返回的 Base64 图片（可带 data:image/...;base64, 前缀），
 * 点击刷新
 */
@Composable
internal fun CaptchaImage(
    captchaImage: String?,
    isLoading: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Keyed on the string, so only a new captcha is decoded again.
    val bitmap = remember(captchaImage) { decodeCaptcha(captchaImage) }
    Box(
        modifier = modifier
            .size(width = 110.dp, height = 48.dp)
            .border(1.dp, MaterialTheme.colorScheme.outline, MaterialTheme.shapes.small)
            .clickable(enabled = !isLoading, onClick = onRefresh),
        contentAlignment = Alignment.Center
    ) {
        // Loading comes first, so an old bitmap is hidden while a new one is fetched.
        when {
            isLoading -> CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            bitmap != null -> Image(
                bitmap = bitmap,
                contentDescription = "图形验证码，点击刷新",
                contentScale = ContentScale.Fit
            )
            else -> Text("点击获取", style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Returns null for any input that does not decode to an image, so the caller shows the prompt
 * instead of failing.
 */
private fun decodeCaptcha(captchaImage: String?): ImageBitmap? {
    // Null or blank input returns null before any decoding.
    if (captchaImage.isNullOrBlank()) return null
    return try {
        // substringAfter returns the whole string when the marker is missing, so
        // "data:image/png;base64,QUJD" gives "QUJD" and a bare "QUJD" stays unchanged.
        val base64 = captchaImage.substringAfter("base64,")
        // Base64.decode throws IllegalArgumentException on bad input, which the catch below turns
        // into null.
        val bytes = Base64.decode(base64, Base64.DEFAULT)
        // decodeByteArray returns null for bytes that are not an image, and the ?. keeps that
        // null.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
    } catch (e: IllegalArgumentException) {
        null
    }
}
