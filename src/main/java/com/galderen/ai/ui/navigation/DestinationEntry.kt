package com.galderen.ai.ui.navigation

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * The back stack entry of the destination being composed. NavHost provides each destination's
 * entry as its ViewModelStoreOwner, so this stays the right entry during enter/exit animations,
 * when navController.currentBackStackEntry may already be another destination.
 */
@Composable
internal fun destinationEntry(navController: NavHostController): NavBackStackEntry? =
    LocalViewModelStoreOwner.current as? NavBackStackEntry ?: navController.currentBackStackEntry
