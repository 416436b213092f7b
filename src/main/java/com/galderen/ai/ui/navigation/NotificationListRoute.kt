/*
 * Shows the notification list. Tapping an item opens the detail route for that notification's id,
 * and back pops with debounce.
 */
package com.galderen.ai.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.galderen.ai.ui.screens.notification.NotificationListScreen

/**
 * Route "notification_list".
 */
@Composable
internal fun NotificationListRoute(navController: NavHostController) {
    NotificationListScreen(
        onNavigateBack = { NavigationUtils.popBackStackWithDebounce(navController) },
        onNotificationClick = { notification ->
            navController.navigate(AppRoutes.notificationDetail(notification.id))
        }
    )
}
