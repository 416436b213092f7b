/*
 * Models the task screen as loading, a list of task rows, or an error message.
 */
package com.galderen.ai.ui.viewmodels

sealed class TasksUiState {
    data object Loading : TasksUiState()
    data class Success(val tasks: List<TaskItemUiState>) : TasksUiState()
    data class Error(val message: String) : TasksUiState()
}
