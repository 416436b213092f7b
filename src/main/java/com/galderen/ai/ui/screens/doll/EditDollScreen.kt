/*
 * Draws a screen for one doll. A Scaffold holds a top bar with a fixed title and a back action
 * wired to onNavigateBack, and its body centres a headline text that shows the given dollId. A
 * preview renders the screen inside the app theme.
 */
package com.galderen.ai.ui.screens.doll

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview

import com.galderen.ai.ui.components.GalderenTopBar
import com.galderen.ai.ui.theme.GalderenTheme

/**
 * Edit existing doll
 *
 * Shows the edit doll screen
 *
 * @param onNavigateBack callback when back button is pressed
 * @param onDollUpdated callback when doll is successfully updated
 */
@Composable
fun EditDollScreen(
    dollId: String,
    onNavigateBack: () -> Unit,
    onDollUpdated: () -> Unit,
) {
    // The Scaffold hands the top bar's insets to its content as paddingValues, and the Box applies
    // them so the centred text is not drawn under the bar.
    Scaffold(
        topBar = { GalderenTopBar(title = "编辑人偶", onBackClick = onNavigateBack) },
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "编辑人偶: $dollId",
                style = MaterialTheme.typography.headlineMedium,
                color = MaterialTheme.colorScheme.onSurface,
            )
        }
    }
}

@Preview(showBackground = true)
@Composable
fun EditDollScreenPreview() {
    // GalderenTheme supplies the MaterialTheme typography and colours that the screen reads, so
    // the preview matches the app instead of the defaults.
    GalderenTheme {
        // No-op callbacks let the preview render without any navigation.
        EditDollScreen(
            dollId = "preview-doll-id",
            onNavigateBack = {},
            onDollUpdated = {},
        )
    }
}
