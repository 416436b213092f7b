/*
 * Wraps the view model's start-share-task call as a plain no-argument callback object.
 */
package com.galderen.ai.ui.screens.tasks

import com.galderen.ai.ui.viewmodels.TaskCenterViewModel

internal class ShareTaskAction(private val viewModel: TaskCenterViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.startShareTask()
    }
}
