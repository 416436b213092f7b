/*
 * Wraps the view model's update-dialog dismissal as a no-argument callback object.
 */
package com.galderen.ai

import com.galderen.ai.ui.viewmodels.VersionViewModel

internal class DismissUpdateAction(val versionViewModel: VersionViewModel) : () -> Unit {
    override fun invoke() {
        versionViewModel.dismissUpdateDialog()
    }
}
