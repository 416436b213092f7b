package com.galderen.ai.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.galderen.ai.ui.screens.SplashScreen

/**
 * Route "splash": the brand page, then the main tabs (splash leaves the back stack).
 */
@Composable
internal fun SplashRoute(navController: NavHostController) {
    SplashScreen(
        onNavigateToMain = {
            navController.navigate(AppRoutes.MAIN) {
                popUpTo(AppRoutes.SPLASH) { inclusive = true }
                launchSingleTop = true
            }
        }
    )
}
