/*
 * Reads the notification id from this destination's entry and shows its detail page.
 */
package com.galderen.ai.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.galderen.ai.ui.screens.notification.NotificationDetailScreen

/**
 * Route "notification_detail/{notificationId}" (LongType argument).
 */
@Composable
internal fun NotificationDetailRoute(navController: NavHostController) {
    // -1L applies only when there is no entry or arguments bundle. A bundle without the key makes
    // getLong return 0.
    val notificationId = destinationEntry(navController)?.arguments?.getLong("notificationId") ?: -1L
    NotificationDetailScreen(
        notificationId = notificationId,
        onNavigateBack = { NavigationUtils.popBackStackWithDebounce(navController) }
    )
}
