package com.galderen.ai.ui.navigation

import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galderen.ai.ui.screens.doll.CreateDollScreen
import com.galderen.ai.ui.screens.doll.EditDollScreen
import com.galderen.ai.ui.viewmodels.CreateDollViewModel

/**
 * The arguments of the destination being composed. Inside a NavHost destination the view model
 * store owner is that destination's back stack entry.
 */
@Composable
private fun destinationArguments(): Bundle? =
    (LocalViewModelStoreOwner.current as? NavBackStackEntry)?.arguments

/**
 * Route "create_doll". A created doll replaces this screen with its detail page.
 */
@Composable
internal fun CreateDollRoute(navController: NavHostController) {
    CreateDollScreen(
        onNavigateBack = { NavigationUtils.popBackStackWithDebounce(navController) },
        onDollSaved = { dollId ->
            navController.navigate(AppRoutes.dollDetail(dollId)) {
                popUpTo(AppRoutes.CREATE_DOLL) { inclusive = true }
            }
        }
    )
}

/**
 * Route "edit_doll/{dollId}": the edit placeholder screen.
 */
@Composable
internal fun EditDollRoute(navController: NavHostController) {
    val dollId = destinationArguments()?.getString("dollId") ?: ""
    EditDollScreen(
        dollId = dollId,
        onNavigateBack = { NavigationUtils.popBackStackWithDebounce(navController) },
        onDollUpdated = { navController.popBackStack() }
    )
}

/**
 * Route "edit_doll/{dollId}/{initialStep}": the create/edit steps filled with an existing doll,
 * opened at initialStep (0 基本信息 … 3 形象). Saving returns to the previous screen.
 */
@Composable
internal fun EditDollStepRoute(navController: NavHostController) {
    val arguments = destinationArguments()
    val dollId = arguments?.getString("dollId") ?: ""
    val initialStep = arguments?.getString("initialStep")?.toIntOrNull() ?: CreateDollViewModel.STEP_BASIC
    val viewModel: CreateDollViewModel = hiltViewModel()
    LaunchedEffect(dollId, initialStep) {
        viewModel.loadDoll(dollId, initialStep)
    }
    CreateDollScreen(
        onNavigateBack = { NavigationUtils.popBackStackWithDebounce(navController) },
        onDollSaved = { navController.popBackStack() },
        viewModel = viewModel
    )
}
