/*
 * Draws an indeterminate circular spinner in the center of all the space its parent allows,
 * colored with the theme's primary color. The preview shows it inside the app theme.
 */
package com.galderen.ai.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.galderen.ai.ui.theme.GalderenTheme

/**
 * 全局加载指示器
 */
@Composable
fun LoadingIndicator(
    modifier: Modifier = Modifier
) {
    // fillMaxSize is applied after the caller's modifier, so the box still stretches to fill all
    // available space.
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(48.dp),
            color = MaterialTheme.colorScheme.primary,
            strokeWidth = 4.dp
        )
    }
}

@Preview(showBackground = true)
@Composable
fun LoadingIndicatorPreview() {
    // The theme provides the colorScheme that sets the spinner's color.
    GalderenTheme {
        LoadingIndicator()
    }
}
