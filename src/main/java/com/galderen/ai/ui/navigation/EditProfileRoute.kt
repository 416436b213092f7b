/*
 * Shows the profile editor, whose back action pops the back stack through
 * NavigationUtils.popBackStackWithDebounce.
 */
package com.galderen.ai.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.galderen.ai.ui.screens.profile.EditProfileScreen

/**
 * Route "edit_profile".
 */
@Composable
internal fun EditProfileRoute(navController: NavHostController) {
    EditProfileScreen(
        onNavigateBack = { NavigationUtils.popBackStackWithDebounce(navController) }
    )
}
