/*
 * Shows the change-phone screen, whose back action pops through
 * NavigationUtils.popBackStackWithDebounce.
 */
package com.galderen.ai.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.galderen.ai.ui.screens.settings.ChangePhoneScreen

/**
 * 更换手机号路由："change_phone"
 */
@Composable
fun ChangePhoneRoute(navController: NavHostController) {
    ChangePhoneScreen(
        onBack = { NavigationUtils.popBackStackWithDebounce(navController) }
    )
}
