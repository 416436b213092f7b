/*
 * Shows the account security screen as an animated navigation destination and sends its back,
 * change-password and change-phone actions to the nav controller.
 */
package com.galderen.ai.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galderen.ai.ui.screens.settings.AccountSecurityScreen

@Composable
internal fun AnimatedContentScope.AccountSecurityRoute(
    navController: NavHostController
) {
    // Back goes through the debounced pop, while the other two push literal route strings.
    AccountSecurityScreen(
        onBack = { NavigationUtils.popBackStackWithDebounce(navController) },
        onChangePassword = { navController.navigate("change_password") },
        onChangePhone = { navController.navigate("change_phone") }
    )
}
