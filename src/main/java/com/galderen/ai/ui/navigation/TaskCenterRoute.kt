package com.galderen.ai.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.galderen.ai.ui.screens.tasks.TaskCenterScreen

/**
 * Route "task_center". currentUserId is -1 until the session has been read; the screen waits for
 * a real id before loading tasks.
 */
@Composable
internal fun TaskCenterRoute(navController: NavHostController, currentUserId: Int) {
    TaskCenterScreen(
        userId = currentUserId,
        onNavigateBack = { NavigationUtils.popBackStackWithDebounce(navController) }
    )
}
