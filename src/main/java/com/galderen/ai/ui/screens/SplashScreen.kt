/*
 * Shows the app name centred in a full-screen box, then waits a fixed delay and calls the caller's
 * callback, which does the actual navigation.
 */
package com.galderen.ai.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview

import com.galderen.ai.ui.theme.GalderenTheme

import kotlinx.coroutines.delay

/**
 * 启动页面
 * Galderen 启动页面 - 展示品牌标识
 */
@Composable
fun SplashScreen(
    onNavigateToMain: () -> Unit
) {
    // Keyed on Unit, this effect starts once when the screen enters composition, and recomposition
    // does not restart it. If the screen leaves composition before 1500 ms, the effect is
    // cancelled and the callback never runs.
    LaunchedEffect(Unit) {
        // 显示启动页面 1.5 秒后跳转
        delay(1500)
        onNavigateToMain()
    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "Galderen AI",
            style = MaterialTheme.typography.displayLarge,
            color = MaterialTheme.colorScheme.primary,
            textAlign = TextAlign.Center
        )
    }
}

@Preview(showBackground = true)
@Composable
fun SplashScreenPreview() {
    GalderenTheme {
        SplashScreen(
            onNavigateToMain = {}
        )
    }
}
