/*
 * Shows the permission manager screen, whose back action pops the back stack through
 * NavigationUtils.popBackStackWithDebounce.
 */
package com.galderen.ai.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.galderen.ai.ui.screens.settings.PermissionManagerScreen

/**
 * Route "permission_manager".
 */
@Composable
internal fun PermissionManagerRoute(navController: NavHostController) {
    PermissionManagerScreen(
        onBack = { NavigationUtils.popBackStackWithDebounce(navController) }
    )
}
