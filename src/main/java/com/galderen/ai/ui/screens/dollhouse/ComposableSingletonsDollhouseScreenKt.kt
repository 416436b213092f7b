/*
 * Holds three fixed composable lambdas for the dollhouse screen that are built once and reused: a
 * top bar with a fixed title, an add icon and a DollhouseScreen call.
 */
package com.galderen.ai.ui.screens.dollhouse

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.galderen.ai.ui.components.GalderenTopBar

// Shared composable lambdas of the dollhouse screen: top bar, add button icon and preview.
object `ComposableSingletons$DollhouseScreenKt` {

    internal val lambda_1: @Composable () -> Unit = {
        GalderenTopBar("\u4eba\u5076\u4e4b\u5bb6")
    }

    /**
     * The tint is read from the current MaterialTheme, so the icon follows whichever colour scheme
     * is active.
     */
    internal val lambda_2: @Composable () -> Unit = {
        Icon(
            Icons.Default.Add,
            contentDescription = "\u521b\u4f5c\u4eba\u5076",
            tint = MaterialTheme.colorScheme.onPrimary
        )
    }

    /**
     * All three callbacks are empty lambdas, so no action in this instance does anything.
     */
    internal val lambda_3: @Composable () -> Unit = {
        DollhouseScreen({ }, { }, { })
    }
}
