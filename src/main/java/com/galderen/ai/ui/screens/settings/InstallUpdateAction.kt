/*
 * Closes the install dialog, installs the ready APK file if one exists, and then resets the view
 * model's update-check state.
 */
package com.galderen.ai.ui.screens.settings

import androidx.compose.runtime.MutableState
import com.galderen.ai.ui.viewmodels.CheckUpdateViewModel

internal class InstallUpdateAction(
    val readyToInstallState: CheckUpdateViewModel.UpdateCheckState.ReadyToInstall?,
    val checkUpdateViewModel: CheckUpdateViewModel,
    val showInstallDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showInstallDialog.value = false
        // With a null state no install starts, but the reset below still runs.
        readyToInstallState?.let { state ->
            checkUpdateViewModel.installUpdate(state.apkFile)
        }
        checkUpdateViewModel.resetState()
    }
}
