/*
 * A callable object that pops the back stack through the debounced helper, so it can serve as any
 * no-argument callback.
 */
package com.galderen.ai.ui.navigation

import androidx.navigation.NavHostController

internal class ChangePasswordBackAction(
    private val navController: NavHostController
) : () -> Unit {
    override fun invoke() {
        NavigationUtils.popBackStackWithDebounce(navController)
    }
}
