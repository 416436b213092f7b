/*
 * Holds the notification screens' state as StateFlows and fills it through NotificationRepository,
 * sending a bearer header built from the stored token. Each public action runs in viewModelScope
 * and fetches the header first, stopping without a request when there is none. It then applies the
 * returned Result: successes update the recent list, the paged full list, the unread count, the
 * settings or the selected notification, and some failures set a user-facing error text. Read,
 * read-all and delete edit both lists so they agree. isLoading is one flag shared by several
 * operations, and the paged load also uses it to block overlapping requests.
 */
package com.galderen.ai.ui.screens.notification

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galderen.ai.data.local.datastore.UserPreferences
import com.galderen.ai.data.model.Notification
import com.galderen.ai.data.model.NotificationSettings
import com.galderen.ai.data.repository.NotificationRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 通知中心ViewModel
 */
@HiltViewModel
class NotificationViewModel @Inject constructor(
    private val notificationRepository: NotificationRepository,
    private val userPreferences: UserPreferences
) : ViewModel() {

    // 最近通知
    private val _recentNotifications = MutableStateFlow<List<Notification>>(emptyList())
    /**
     * Replaced as a whole by loadRecentNotifications and by the fallback in
     * loadNotificationFromCache; read, read-all and delete edit it in place.
     */
    val recentNotifications: StateFlow<List<Notification>> = _recentNotifications.asStateFlow()

    // 所有通知
    private val _allNotifications = MutableStateFlow<List<Notification>>(emptyList())
    /**
     * Grows by one page per successful loadAllNotifications call and is cleared only by a refresh.
     */
    val allNotifications: StateFlow<List<Notification>> = _allNotifications.asStateFlow()

    // 未读数量
    private val _unreadCount = MutableStateFlow(0)
    /**
     * Comes from the server in loadUnreadCount and in page loads, and is adjusted locally by
     * markAsRead and markAllAsRead.
     */
    val unreadCount: StateFlow<Int> = _unreadCount.asStateFlow()

    // 通知设置
    private val _settings = MutableStateFlow<NotificationSettings?>(null)
    val settings: StateFlow<NotificationSettings?> = _settings.asStateFlow()

    // 加载状态
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    // 错误信息
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    // 分页相关
    private var currentPage = 1
    /**
     * Also marks the end of the data: a page holding fewer than 20 items sets hasMoreData to
     * false.
     */
    private val pageSize = 20
    /**
     * Only a refresh sets this back to true; after the last page, plain loadAllNotifications calls
     * return at once.
     */
    private var hasMoreData = true

    // 当前选中的通知
    private val _currentNotification = MutableStateFlow<Notification?>(null)
    val currentNotification: StateFlow<Notification?> = _currentNotification.asStateFlow()

    companion object {
        private const val TAG = "NotificationViewModel"
    }

    /**
     * 获取授权信息
     */
    private suspend fun getAuthHeader(): String? {
        // Any exception while reading the token is logged and returned as null, so callers treat
        // it like a missing token.
        return try {
            val token = userPreferences.getAuthToken()
            // A null token gives null; otherwise, for example, token "abc" becomes "Bearer abc".
            token?.let { "Bearer $it" }
        } catch (e: Exception) {
            Log.e(TAG, "获取认证信息失败", e)
            null
        }
    }

    /**
     * 加载最近通知
     */
    fun loadRecentNotifications() {
        viewModelScope.launch {
            val authHeader = getAuthHeader()
            if (authHeader == null) {
                Log.e(TAG, "无法获取认证信息")
                return@launch
            }

            _isLoading.value = true
            notificationRepository.getRecentNotifications(authHeader)
                .onSuccess { notifications ->
                    _recentNotifications.value = notifications
                    _error.value = null
                }
                .onFailure { exception ->
                    _error.value = "加载通知失败，请稍后重试"
                    Log.e(TAG, "加载最近通知失败", exception)
                }
            _isLoading.value = false
        }
    }

    /**
     * 加载未读数量
     */
    fun loadUnreadCount() {
        viewModelScope.launch {
            val authHeader = getAuthHeader()
            if (authHeader == null) {
                return@launch
            }

            // On failure the previous count stays and the error flow is not touched.
            notificationRepository.getUnreadCount(authHeader)
                .onSuccess { count ->
                    _unreadCount.value = count
                }
                .onFailure { exception ->
                    Log.e(TAG, "加载未读数量失败", exception)
                }
        }
    }

    /**
     * 加载所有通知
     */
    fun loadAllNotifications(refresh: Boolean = false) {
        // Unless a load is running, the reset runs synchronously before the guard, so a refresh
        // clears the list and passes the hasMoreData check even after the last page was reached.
        if (refresh && !_isLoading.value) {
            currentPage = 1
            hasMoreData = true
            _allNotifications.value = emptyList()
        }

        // The flag is shared, so a running loadRecentNotifications, markAllAsRead or
        // loadNotificationById also makes this call return without fetching.
        if (!hasMoreData || _isLoading.value) {
            return
        }

        // Set synchronously before launching, so a second call made right away sees it and
        // returns; this stops two requests for the same page.
        _isLoading.value = true

        viewModelScope.launch {
            val authHeader = getAuthHeader()
            if (authHeader == null) {
                // The flag was set outside the coroutine, so it must be cleared here; otherwise
                // every later page load would be blocked.
                _isLoading.value = false
                return@launch
            }

            notificationRepository.getAllNotifications(authHeader, currentPage, pageSize)
                .onSuccess { response ->
                    val newList = if (refresh) emptyList() else _allNotifications.value
                    // With refresh the page replaces the list; otherwise it is appended, for
                    // example 20 existing items plus 20 new ones give 40.
                    _allNotifications.value = newList + response.notifications
                    // The page response carries the server's unread count, which overrides any
                    // local adjustment.
                    _unreadCount.value = response.unreadCount
                    // For example, 20 items keeps loading enabled and 7 items ends it; an exactly
                    // full last page needs one more request that returns fewer.
                    hasMoreData = response.notifications.size >= pageSize
                    // Advanced only on success, so a failed page is asked for again with the same
                    // number on the next call.
                    currentPage++
                    _error.value = null
                }
                .onFailure {
                    // The list, page number and hasMoreData stay unchanged, so the same page can
                    // be retried.
                    _error.value = "加载通知失败，请稍后重试"
                }

            _isLoading.value = false
        }
    }

    /**
     * 标记为已读
     */
    fun markAsRead(notificationId: Long) {
        viewModelScope.launch {
            val authHeader = getAuthHeader()
            if (authHeader == null) {
                return@launch
            }

            // No failure branch: a failed request leaves local state and the error untouched.
            notificationRepository.markAsRead(authHeader, notificationId)
                .onSuccess {
                    // 更新本地状态
                    updateNotificationReadStatus(notificationId)
                    // Clamped so 0 stays 0; this runs even when the item was already read locally,
                    // and the next loadUnreadCount or page load replaces the value.
                    _unreadCount.value = (_unreadCount.value - 1).coerceAtLeast(0)
                }
        }
    }

    /**
     * 标记所有为已读
     */
    fun markAllAsRead() {
        viewModelScope.launch {
            val authHeader = getAuthHeader()
            if (authHeader == null) {
                return@launch
            }

            _isLoading.value = true

            notificationRepository.markAllAsRead(authHeader)
                .onSuccess {
                    // 更新最近通知列表
                    _recentNotifications.value = _recentNotifications.value.map {
                        // isRead is an integer flag where 1 means read, the same value
                        // updateNotificationReadStatus writes.
                        it.copy(isRead = 1)
                    }
                    // 更新所有通知列表
                    _allNotifications.value = _allNotifications.value.map {
                        it.copy(isRead = 1)
                    }
                    // Set to zero directly after the server accepts the request, with no refetch.
                    _unreadCount.value = 0
                    _error.value = null
                }
                .onFailure {
                    _error.value = "标记已读失败，请稍后重试"
                }

            _isLoading.value = false
        }
    }

    /**
     * 删除通知
     */
    fun deleteNotification(notificationId: Long) {
        viewModelScope.launch {
            val authHeader = getAuthHeader()
            if (authHeader == null) {
                return@launch
            }

            // On failure both lists keep the item and no error is set; unreadCount is not changed
            // by a delete.
            notificationRepository.deleteNotification(authHeader, notificationId)
                .onSuccess {
                    // 从列表中移除
                    _recentNotifications.value = _recentNotifications.value.filter {
                        it.id != notificationId
                    }
                    _allNotifications.value = _allNotifications.value.filter {
                        it.id != notificationId
                    }
                }
        }
    }

    /**
     * 加载通知设置
     */
    fun loadSettings() {
        viewModelScope.launch {
            val authHeader = getAuthHeader()
            if (authHeader == null) {
                return@launch
            }

            // On failure settings stay as they were, null if never loaded, and then toggleSetting
            // does nothing.
            notificationRepository.getNotificationSettings(authHeader)
                .onSuccess { settings ->
                    _settings.value = settings
                }
        }
    }

    /**
     * 更新通知设置
     */
    fun updateSettings(settings: NotificationSettings) {
        viewModelScope.launch {
            val authHeader = getAuthHeader()
            if (authHeader == null) {
                return@launch
            }

            notificationRepository.updateNotificationSettings(authHeader, settings)
                .onSuccess {
                    // The local value changes only after the server accepts it, so a failed toggle
                    // leaves the switch at its old state.
                    _settings.value = settings
                }
                .onFailure {
                    _error.value = "更新设置失败，请稍后重试"
                }
        }
    }

    /**
     * 切换设置开关
     */
    fun toggleSetting(settingType: String, enabled: Boolean) {
        // With no loaded settings, toggles are ignored and no request is sent.
        val currentSettings = _settings.value ?: return

        // Maps each key to its field, with 1 for on and 0 for off; an unknown key keeps the
        // settings unchanged but still sends an update.
        val newSettings = when (settingType) {
            "membershipExpire" -> currentSettings.copy(membershipExpirePush = if (enabled) 1 else 0)
            "activity" -> currentSettings.copy(activityPush = if (enabled) 1 else 0)
            "systemNotice" -> currentSettings.copy(systemNoticePush = if (enabled) 1 else 0)
            "autoRenewFail" -> currentSettings.copy(autoRenewFailPush = if (enabled) 1 else 0)
            else -> currentSettings
        }

        updateSettings(newSettings)
    }

    /**
     * 更新本地通知已读状态
     */
    private fun updateNotificationReadStatus(notificationId: Long) {
        // Only the item with the matching id changes; a list without that id keeps its contents,
        // though it is still replaced by a new list.
        _recentNotifications.value = _recentNotifications.value.map {
            if (it.id == notificationId) it.copy(isRead = 1) else it
        }
        _allNotifications.value = _allNotifications.value.map {
            if (it.id == notificationId) it.copy(isRead = 1) else it
        }
    }

    /**
     * 根据ID加载通知详情
     */
    fun loadNotificationById(notificationId: Long) {
        viewModelScope.launch {
            val authHeader = getAuthHeader()
            if (authHeader == null) {
                return@launch
            }

            _isLoading.value = true
            // Success replaces the selected notification; failure keeps the previous selection and
            // sets an error.
            notificationRepository.getNotificationById(authHeader, notificationId)
                .onSuccess { notification ->
                    _currentNotification.value = notification
                    _error.value = null
                }
                .onFailure { exception ->
                    _error.value = "获取通知详情失败，请稍后重试"
                    Log.e(TAG, "获取通知详情失败", exception)
                }
            _isLoading.value = false
        }
    }

    /**
     * 设置当前通知
     */
    fun setCurrentNotification(notification: Notification) {
        // Lets a caller hand over an item it already has, so loadNotificationFromCache returns
        // without searching or fetching.
        _currentNotification.value = notification
    }

    /**
     * 从缓存中获取通知详情
     */
    fun loadNotificationFromCache(notificationId: Long) {
        viewModelScope.launch {
            // 如果当前已有选中的通知且ID匹配，直接返回
            if (_currentNotification.value?.id == notificationId) {
                // The selection already matches, so nothing is searched or fetched.
                return@launch
            }

            // 从最近通知和所有通知中查找
            val notification = _recentNotifications.value.find { it.id == notificationId }
                ?: _allNotifications.value.find { it.id == notificationId }

            // The recent list is searched first, so when both lists hold the id, the recent copy
            // is used.
            if (notification != null) {
                _currentNotification.value = notification
            } else {
                // 如果缓存中没有，加载最近通知
                val authHeader = getAuthHeader() ?: return@launch
                // This fallback refreshes only the recent list, leaves the paged list alone and
                // does not set isLoading.
                notificationRepository.getRecentNotifications(authHeader)
                    .onSuccess { notifications ->
                        _recentNotifications.value = notifications
                        // If the id is not among the recent notifications either, the selection
                        // becomes null.
                        _currentNotification.value = notifications.find { it.id == notificationId }
                    }
                    .onFailure { exception ->
                        _error.value = "加载通知失败，请稍后重试"
                        Log.e(TAG, "加载最近通知失败", exception)
                    }
            }
        }
    }

    /**
     * 清除当前通知
     */
    fun clearCurrentNotification() {
        // Clears the selection, so the next loadNotificationFromCache call cannot return early on
        // a match.
        _currentNotification.value = null
    }

    /**
     * 清除错误
     */
    fun clearError() {
        // Clears the error without a request; successful loads and updates also reset it.
        _error.value = null
    }
}
