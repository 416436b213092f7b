package com.galderen.ai.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

/**
 * Route "settings": the settings screen as ProfileRoute wires it (logout through ProfileViewModel).
 */
@Composable
internal fun AnimatedContentScope.SettingsRoute(navController: NavHostController) {
    val entry = destinationEntry(navController) ?: return
    ProfileRoute(navController, entry)
}
