/*
 * Drives a task center screen: it loads the user's task records and the task definitions from the
 * repository, hides achievement levels whose previous level is not yet claimed, and publishes a
 * sorted task list and summary statistics as state flows. The methods that touch the repository
 * need setUserId to run first, and until then they return without doing anything. Recording a
 * login, share or email binding goes through the repository and then reloads the list and the
 * statistics. Claiming a task updates claim state, posts a toast message and starts a backend
 * request before it reloads.
 */
package com.galderen.ai.ui.viewmodels

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galderen.ai.data.local.datastore.UserPreferences
import com.galderen.ai.data.local.datastore.UserProfilePreferences
import com.galderen.ai.data.local.entity.ActionType
import com.galderen.ai.data.local.entity.TaskDefinition
import com.galderen.ai.data.local.entity.TaskStatus
import com.galderen.ai.data.local.entity.TaskType
import com.galderen.ai.data.local.entity.UserTask
import com.galderen.ai.data.remote.api.AddLimitedCreditsRequest
import com.galderen.ai.data.remote.api.TaskApi
import com.galderen.ai.data.repository.TaskRepository
import com.galderen.ai.data.repository.TaskStats
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class TaskCenterViewModel @Inject constructor(
    private val taskRepository: TaskRepository,
    private val userProfilePreferences: UserProfilePreferences,
    private val userPreferences: UserPreferences,
    private val taskApi: TaskApi
) : ViewModel() {

    /**
     * Current user id, null until setUserId runs; each method that reads it returns quietly while
     * it is null.
     */
    private val _userId = MutableStateFlow<Int?>(null)

    /**
     * Starts as Loading and is set back to Loading at the start of each reload, so the UI shows
     * loading on every refresh, not just the first.
     */
    private val _tasksUiState = MutableStateFlow<TasksUiState>(TasksUiState.Loading)
    val tasksUiState: StateFlow<TasksUiState> = _tasksUiState.asStateFlow()

    /**
     * Null until the first statistics pass finishes; after that it keeps the last computed value
     * even if a later loadTasks fails.
     */
    private val _taskStats = MutableStateFlow<TaskStats?>(null)
    val taskStats: StateFlow<TaskStats?> = _taskStats.asStateFlow()

    private val _claimState = MutableStateFlow<ClaimState>(ClaimState.Idle)
    val claimState: StateFlow<ClaimState> = _claimState.asStateFlow()

    private val _shareState = MutableStateFlow<ShareState>(ShareState.Idle)
    val shareState: StateFlow<ShareState> = _shareState.asStateFlow()

    /**
     * Holds the latest toast text until clearToast sets it back to null; a StateFlow skips equal
     * values, so posting the same text twice without clearing in between emits only once.
     */
    private val _toastMessage = MutableStateFlow<String?>(null)
    val toastMessage: StateFlow<String?> = _toastMessage.asStateFlow()

    /**
     * Returns null when no token is stored, and callers treat that as a reason to skip the network
     * request.
     */
    private suspend fun getAuthHeader(): String? {
        val token = userPreferences.getAuthToken()
        return if (token != null) "Bearer $token" else null
    }

    /**
     * The id is stored before launching because loadTasks and loadTaskStats read it from the flow
     * rather than taking it as a parameter.
     */
    fun setUserId(userId: Int) {
        _userId.value = userId
        viewModelScope.launch {
            loadTasks()
            loadTaskStats()
        }
    }

    /**
     * Fetches user task records first, then definitions; both come from the same pass because
     * whether an achievement level is visible depends on the claim status in those records.
     */
    private suspend fun loadTasks() {
        val userId = _userId.value ?: return
        Log.d("TaskCenter", "Loading tasks for userId: $userId")

        _tasksUiState.value = TasksUiState.Loading
        try {
            val userTasks = taskRepository.getUserTasks(userId)
            Log.d("TaskCenter", "Got ${userTasks.size} user tasks")

            val taskDefinitions = taskRepository.getTaskDefinitions()
            Log.d("TaskCenter", "Got ${taskDefinitions.size} task definitions")

            val visibleDefinitions = taskDefinitions.filter { definition ->
                // An achievement level is shown only once the previous level has been claimed
                if (definition.taskType != TaskType.ACHIEVEMENT) return@filter true

                // The greedy first group keeps inner underscores in the group name, so collector_3
                // splits into collector and 3, and a_b_2 into a_b and 2; ids without a trailing
                // number stay visible.
                val match = Regex("^(.+)_(\\d+)$").find(definition.taskId) ?: return@filter true
                val groupName = match.groupValues[1]
                // A digit run too long for Int falls back to level 1 and is therefore shown.
                val level = match.groupValues[2].toIntOrNull() ?: 1
                if (level == 1) return@filter true

                val previousTaskId = "${groupName}_${level - 1}"
                // Example: collector_3 is visible only if the record for collector_2 has status
                // CLAIMED; a missing record yields null, which is not CLAIMED, so the level stays
                // hidden.
                userTasks.firstOrNull { it.taskId == previousTaskId }?.status == TaskStatus.CLAIMED
            }
            val visibleTaskIds = visibleDefinitions.map { it.taskId }.toSet()

            // Rows come from the user's records, so a visible definition with no matching record
            // produces no row, and a record whose definition is hidden or absent is dropped.
            val taskItems = userTasks.mapNotNull { userTask ->
                val definition = visibleDefinitions.find { it.taskId == userTask.taskId }
                if (definition != null) {
                    TaskItemUiState(
                        taskId = userTask.taskId,
                        title = definition.title,
                        taskTypeLabel = getTaskTypeLabel(definition.taskType),
                        conditionDescription = definition.description,
                        reward = definition.reward,
                        taskType = definition.taskType,
                        status = userTask.status,
                        progress = userTask.currentCount,
                        targetCount = definition.targetCount,
                        canClaim = userTask.status == TaskStatus.COMPLETED,
                        iconType = definition.iconType,
                        expiresAt = userTask.expiresAt
                    )
                } else null
            }.sortedWith(
                compareBy(
                    { getTaskPriority(it.status) },
                    { it.taskType.ordinal }
                )
            )

            Log.d("TaskCenter", "Created ${taskItems.size} task items for UI")
            _tasksUiState.value = TasksUiState.Success(taskItems)

            // Stats are computed here from the same lists once the list is published; the separate
            // loadTaskStats call made by callers computes them again from fresh reads.
            updateTaskStats(userTasks, visibleTaskIds, visibleDefinitions)
        } catch (e: Exception) {
            // A failure in either read leaves the previous stats untouched and replaces the list
            // with an error message.
            Log.e("TaskCenter", "Error loading tasks: ${e.message}", e)
            _tasksUiState.value = TasksUiState.Error("加载失败，请稍后重试")
        }
    }

    fun refreshTasks() {
        viewModelScope.launch {
            loadTasks()
            loadTaskStats()
        }
    }

    /**
     * Repeats the visibility filter from loadTasks on its own fresh reads, in a separate coroutine
     * that callers do not wait for; it reads definitions before user tasks, the reverse of
     * loadTasks.
     */
    private fun loadTaskStats() {
        viewModelScope.launch {
            val userId = _userId.value ?: return@launch
            val definitions = taskRepository.getTaskDefinitions()
            val userTasks = taskRepository.getUserTasks(userId)
            val visibleDefinitions = definitions.filter { definition ->
                // An achievement level is shown only once the previous level has been claimed
                if (definition.taskType != TaskType.ACHIEVEMENT) return@filter true

                val match = Regex("^(.+)_(\\d+)$").find(definition.taskId) ?: return@filter true
                val groupName = match.groupValues[1]
                val level = match.groupValues[2].toIntOrNull() ?: 1
                if (level == 1) return@filter true

                val previousTaskId = "${groupName}_${level - 1}"
                userTasks.firstOrNull { it.taskId == previousTaskId }?.status == TaskStatus.CLAIMED
            }
            val visibleTaskIds = visibleDefinitions.map { it.taskId }.toSet()
            updateTaskStats(userTasks, visibleTaskIds, visibleDefinitions)
        }
    }

    /**
     * Counts and rewards only records whose ids are visible, so hidden achievement levels do not
     * inflate the totals; completedTasks counts only CLAIMED records, so a COMPLETED but unclaimed
     * task is not yet counted as done.
     */
    private fun updateTaskStats(
        userTasks: List<UserTask>,
        visibleTaskIds: Set<String>,
        definitions: List<TaskDefinition>
    ) {
        val visibleTasks = userTasks.filter { visibleTaskIds.contains(it.taskId) }
        val completedCount = visibleTasks.count { it.status == TaskStatus.CLAIMED }
        val totalCount = visibleTasks.size

        // A record with no matching definition adds 0. Example: rewards of 10 claimed yesterday
        // and 5 claimed today give totalReward 15 and todayReward 5.
        val totalReward = visibleTasks
            .filter { it.status == TaskStatus.CLAIMED }
            .sumOf { userTask -> definitions.find { it.taskId == userTask.taskId }?.reward ?: 0 }

        // Local midnight in the device's default time zone, as epoch milliseconds, to compare
        // against claimedAt.
        val todayStart = java.util.Calendar.getInstance().apply {
            set(java.util.Calendar.HOUR_OF_DAY, 0)
            set(java.util.Calendar.MINUTE, 0)
            set(java.util.Calendar.SECOND, 0)
            set(java.util.Calendar.MILLISECOND, 0)
        }.timeInMillis

        // A null claimedAt becomes 0, which falls before midnight, so such records never count
        // toward today.
        val todayReward = visibleTasks
            .filter { it.status == TaskStatus.CLAIMED && (it.claimedAt ?: 0) >= todayStart }
            .sumOf { userTask -> definitions.find { it.taskId == userTask.taskId }?.reward ?: 0 }

        _taskStats.value = TaskStats(
            completedTasks = completedCount,
            totalTasks = totalCount,
            todayReward = todayReward,
            totalReward = totalReward
        )
    }

    /**
     * The task id travels in Loading, Success and Error so the UI can tell which row the state
     * belongs to.
     */
    fun claimTask(taskId: String) {
        viewModelScope.launch {
            val userId = _userId.value ?: return@launch
            _claimState.value = ClaimState.Loading(taskId)

            val result = taskRepository.claimTask(userId, taskId)
            if (result.isSuccess) {
                val reward = result.getOrThrow()
                _claimState.value = ClaimState.Success(taskId, reward)
                _toastMessage.value = "获得 $reward V币（限时）"

                // This starts its own coroutine and is not awaited, so the reload below does not
                // wait for the backend request.
                syncLimitedCreditsFromBackend(userId)

                // loadTasks runs to completion before claim state goes back to Idle, so Success
                // lasts through the reload.
                loadTasks()
                loadTaskStats()

                _claimState.value = ClaimState.Idle
            } else {
                // Error is replaced by Idle with no suspension in between, so a collector of
                // claimState may see only Idle; the toast is what carries the failure to the UI.
                _claimState.value = ClaimState.Error(taskId, "领取失败，请稍后重试")
                _toastMessage.value = "领取失败，请稍后重试"
                _claimState.value = ClaimState.Idle
            }
        }
    }

    fun startShareTask() {
        // Only changes the state; nothing is recorded until onShareCompleted runs.
        _shareState.value = ShareState.Sharing
    }

    fun onShareCompleted() {
        viewModelScope.launch {
            val userId = _userId.value ?: return@launch
            // The share action is recorded before the state becomes Shared, so the reload that
            // follows reflects it.
            taskRepository.recordAction(userId, ActionType.SHARE)
            _shareState.value = ShareState.Shared
            loadTasks()
            loadTaskStats()
        }
    }

    /**
     * claimTask returns right after launching its coroutine, so share state goes back to Idle
     * before the claim itself finishes.
     */
    fun claimShareTask() {
        claimTask("share_doll")
        _shareState.value = ShareState.Idle
    }

    fun recordLogin() {
        viewModelScope.launch {
            val userId = _userId.value ?: return@launch
            taskRepository.recordAction(userId, ActionType.LOGIN)
            loadTasks()
            loadTaskStats()
        }
    }

    private fun syncLimitedCreditsToBackend(userId: Int, amount: Int) {
        viewModelScope.launch {
            try {
                val authHeader = getAuthHeader()
                if (authHeader == null) {
                    Log.e("TaskCenter", "No auth header available")
                    return@launch
                }
                val request = AddLimitedCreditsRequest(
                    amount = amount
                )
                val response = taskApi.addLimitedCredits(authHeader, userId, request)
                if (response.isSuccessful) {
                    response.body()?.let { result ->
                        userProfilePreferences.updateLimitedVCoin(
                            result.limitedCredits,
                            result.expiry
                        )
                        Log.d("TaskCenter", "Synced limited credits to backend: ${result.limitedCredits}, expiry: ${result.expiry}")
                    }
                } else {
                    Log.e("TaskCenter", "Failed to sync limited credits: ${response.code()}")
                }
            } catch (e: Exception) {
                Log.e("TaskCenter", "Error syncing limited credits: ${e.message}")
            }
        }
    }

    fun syncLimitedCreditsFromBackend(userId: Int) {
        viewModelScope.launch {
            try {
                val authHeader = getAuthHeader()
                if (authHeader == null) {
                    Log.e("TaskCenter", "No auth header available")
                    return@launch
                }
                val response = taskApi.getUserTasks(authHeader, userId)
                if (response.isSuccessful) {
                    Log.d("TaskCenter", "Synced limited credits from backend")
                }
            } catch (e: Exception) {
                Log.e("TaskCenter", "Error syncing limited credits from backend: ${e.message}")
            }
        }
    }

    fun recordBindEmail() {
        viewModelScope.launch {
            val userId = _userId.value ?: return@launch
            taskRepository.recordAction(userId, ActionType.BIND_EMAIL)
            loadTasks()
            loadTaskStats()
        }
    }

    /**
     * Unlike the other actions it reloads only the list, not the statistics, and then reads the
     * records again to decide on the toast.
     */
    fun checkCollectorAchievement(dollCount: Int) {
        viewModelScope.launch {
            val userId = _userId.value ?: return@launch
            taskRepository.checkCollectorAchievement(userId, dollCount)
            loadTasks()
            
            val userTasks = taskRepository.getUserTasks(userId)
            // Any collector_ record in COMPLETED status triggers the toast, so each call posts it
            // again until that task is claimed.
            val collectorTask = userTasks.find { it.taskId.startsWith("collector_") && it.status == TaskStatus.COMPLETED }
            if (collectorTask != null) {
                _toastMessage.value = "🏆 成就达成：手办收藏家！"
            }
        }
    }

    fun clearToast() {
        _toastMessage.value = null
    }

    /**
     * The when is exhaustive over the enum, so a new TaskType value needs a branch here before
     * this compiles.
     */
    private fun getTaskTypeLabel(taskType: TaskType): String {
        return when (taskType) {
            TaskType.DAILY -> "日常"
            TaskType.WEEKLY -> "周常"
            TaskType.ONETIME -> "一次性"
            TaskType.ACHIEVEMENT -> "成就"
        }
    }

    /**
     * Lower numbers sort first: tasks ready to claim on top, then pending, then claimed; ties fall
     * back to the task type's ordinal.
     */
    private fun getTaskPriority(status: TaskStatus): Int {
        return when (status) {
            TaskStatus.COMPLETED -> 0
            TaskStatus.PENDING -> 1
            TaskStatus.CLAIMED -> 2
        }
    }
}
