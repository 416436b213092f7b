/*
 * Connects the doll detail screen to navigation. Chat opens the chat route for the given id. Both
 * edit actions open the same edit flow at different steps: STEP_BASIC for general editing and
 * STEP_MODEL for the model.
 */
package com.galderen.ai.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.galderen.ai.ui.screens.doll.DollDetailScreen
import com.galderen.ai.ui.viewmodels.CreateDollViewModel

/**
 * Route "doll/{dollId}". DollDetailViewModel reads dollId from its SavedStateHandle.
 */
@Composable
internal fun DollDetailRoute(navController: NavHostController) {
    DollDetailScreen(
        onNavigateBack = { NavigationUtils.popBackStackWithDebounce(navController) },
        onNavigateToChat = { dollId -> navController.navigate(AppRoutes.chat(dollId)) },
        onNavigateToEdit = { dollId ->
            navController.navigate(AppRoutes.editDollWithStep(dollId, CreateDollViewModel.STEP_BASIC))
        },
        onNavigateToEditModel = { dollId ->
            navController.navigate(AppRoutes.editDollWithStep(dollId, CreateDollViewModel.STEP_MODEL))
        }
    )
}
