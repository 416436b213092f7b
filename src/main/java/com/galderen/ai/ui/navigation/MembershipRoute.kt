/*
 * Shows the membership screen, whose back action pops the back stack through
 * NavigationUtils.popBackStackWithDebounce.
 */
package com.galderen.ai.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.galderen.ai.ui.screens.membership.MembershipScreen

/**
 * Route "membership".
 */
@Composable
internal fun MembershipRoute(navController: NavHostController) {
    MembershipScreen(
        onNavigateBack = { NavigationUtils.popBackStackWithDebounce(navController) }
    )
}
