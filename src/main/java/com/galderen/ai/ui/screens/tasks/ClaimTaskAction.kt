/*
 * A callback object that, when invoked, asks the view model to claim the task it was built with,
 * using that task's id.
 */
package com.galderen.ai.ui.screens.tasks

import com.galderen.ai.ui.viewmodels.TaskCenterViewModel
import com.galderen.ai.ui.viewmodels.TaskItemUiState

internal class ClaimTaskAction(
    private val viewModel: TaskCenterViewModel,
    private val task: TaskItemUiState
) : () -> Unit {
    override fun invoke() {
        viewModel.claimTask(task.taskId)
    }
}
