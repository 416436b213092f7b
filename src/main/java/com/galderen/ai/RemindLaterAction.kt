/*
 * Wraps the view model's remind-later setting as a no-argument callback object.
 */
package com.galderen.ai

import com.galderen.ai.ui.viewmodels.VersionViewModel

internal class RemindLaterAction(val versionViewModel: VersionViewModel) : () -> Unit {
    override fun invoke() {
        versionViewModel.setRemindLater()
    }
}
