/*
 * Builds the settings destination. It gets a profile view model from Hilt and wires the settings
 * screen's callbacks to navigation. Logout runs through the view model, and the route to login
 * happens only inside the callback handed to it.
 */
package com.galderen.ai.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galderen.ai.ui.screens.settings.SettingsScreen
import com.galderen.ai.ui.viewmodels.ProfileViewModel

@Composable
internal fun AnimatedContentScope.ProfileRoute(
    navController: NavHostController,
    entry: NavBackStackEntry
) {
    val profileViewModel: ProfileViewModel = hiltViewModel()
    // The change-password action opens the account security route rather than the change-password
    // screen. Legal documents use a route that AppRoutes builds from the type.
    SettingsScreen(
        onBack = { NavigationUtils.popBackStackWithDebounce(navController) },
        onLogout = {
            profileViewModel.logout {
                // Clear the back stack so the user cannot return to authenticated screens
                navController.navigate("login") {
                    popUpTo(0) { inclusive = true }
                }
            }
        },
        onEditProfile = { navController.navigate("edit_profile") },
        onChangePassword = { navController.navigate("account_security") },
        onLegalDoc = { type ->
            navController.navigate(AppRoutes.legalDocument(type))
        },
        onPermissionsClick = {
            navController.navigate("permission_manager")
        }
    )
}
