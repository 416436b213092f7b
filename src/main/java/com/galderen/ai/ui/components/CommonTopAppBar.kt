/*
 * Draws a Material 3 top bar with a text title, a back-arrow navigation slot and an optional
 * trailing row of actions. Callers replace navigationIcon or actions to change those slots, and
 * modifier passes straight through to TopAppBar.
 */
package com.galderen.ai.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * 通用顶部 TopAppBar 组件
 * 用于各页面标题栏
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommonTopAppBar(
    title: String,
    modifier: Modifier = Modifier,
    navigationIcon: @Composable () -> Unit = {
        IconButton(onClick = {}) {
            // The default slot draws only a back arrow, and its click handler is empty, so a
            // screen that needs back navigation must pass its own navigationIcon.
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = null
            )
        }
    },
    actions: @Composable RowScope.() -> Unit = {}
) {
    // All four colors come from the current MaterialTheme color scheme, so the bar follows theme
    // changes such as a switch to dark mode.
    TopAppBar(
        title = { Text(title) },
        modifier = modifier,
        navigationIcon = navigationIcon,
        actions = actions,
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.surface,
            navigationIconContentColor = MaterialTheme.colorScheme.onSurface,
            titleContentColor = MaterialTheme.colorScheme.onSurface,
            actionIconContentColor = MaterialTheme.colorScheme.onSurface
        )
    )
}
