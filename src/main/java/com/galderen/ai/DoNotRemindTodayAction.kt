/*
 * Wraps the view model's do-not-remind-today setting as a no-argument callback object.
 */
package com.galderen.ai

import com.galderen.ai.ui.viewmodels.VersionViewModel

internal class DoNotRemindTodayAction(val versionViewModel: VersionViewModel) : () -> Unit {
    override fun invoke() {
        versionViewModel.setDoNotRemindToday()
    }
}
