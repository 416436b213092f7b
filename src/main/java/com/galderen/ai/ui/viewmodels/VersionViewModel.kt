/*
 * Checks a remote service for a newer app build and publishes the result through three state
 * flows: loading, pending update info, and dialog visibility. Checks are throttled by a last-check
 * timestamp in UserProfilePreferences, and the remind-later and skip-today actions move that
 * timestamp. When an update exists, checkForUpdate fills the state and raises the dialog.
 * downloadUpdate then passes the URL and the stored version details to AppDownloadService.
 */
package com.galderen.ai.ui.viewmodels

import android.content.Context
import android.content.pm.PackageManager

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.galderen.ai.data.local.datastore.UserProfilePreferences
import com.galderen.ai.data.model.VersionCheckResponse
import com.galderen.ai.data.repository.VersionRepository
import com.galderen.ai.service.AppDownloadService

import dagger.hilt.android.qualifiers.ApplicationContext

import java.util.concurrent.TimeUnit

import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@HiltViewModel
class VersionViewModel @Inject constructor(
    private val versionRepository: VersionRepository,
    private val userProfilePreferences: UserProfilePreferences,
    @ApplicationContext private val context: Context
) : ViewModel() {
    
    /**
     * Pairs the server's update info with the installed version name.
     */
    data class VersionCheckState(
        val response: VersionCheckResponse,
        val currentVersion: String
    )
    
    /**
     * Stays null until a check reports an update, and a later check without an update leaves the
     * old value in place.
     */
    private val _versionCheckState = MutableStateFlow<VersionCheckState?>(null)
    val versionCheckState: StateFlow<VersionCheckState?> = _versionCheckState.asStateFlow()
    
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    
    private val _showUpdateDialog = MutableStateFlow(false)
    val showUpdateDialog: StateFlow<Boolean> = _showUpdateDialog.asStateFlow()
    
    // 获取当前应用版本名
    fun getCurrentVersion(): String {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.versionName!!
        } catch (e: PackageManager.NameNotFoundException) {
            "1.0.0"
        }
    }
    
    // 获取当前应用版本号
    fun getCurrentVersionCode(): Int {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.longVersionCode.toInt()
        } catch (e: PackageManager.NameNotFoundException) {
            1
        }
    }
    
    // 检查是否需要检查更新（每天最多检查一次）
    suspend fun shouldCheckForUpdate(): Boolean {
        val lastCheckTime = userProfilePreferences.lastVersionCheckTime.first()
        val currentTime = System.currentTimeMillis()
        // Counts whole days since the stored time. For example, 23 hours gives 0 and skips the
        // check, while 25 hours gives 1. A stored time in the future gives a negative difference.
        return TimeUnit.MILLISECONDS.toDays(currentTime - lastCheckTime) >= 1
    }
    
    // 检查版本更新
    fun checkForUpdate(force: Boolean = false) {
        // force only bypasses the throttle; the request itself is the same.
        viewModelScope.launch {
            // 如果不是强制检查且距离上次检查时间小于1天，则跳过
            if (!force && !shouldCheckForUpdate()) {
                return@launch
            }
            
            _isLoading.value = true
            
            try {
                val currentVersion = getCurrentVersion()
                val currentVersionCode = getCurrentVersionCode()
                val result = versionRepository.checkVersion(currentVersionCode)
                
                // The timestamp is written only on a successful response, with or without an
                // update. A failure or a thrown exception leaves it unchanged, so the next call
                // tries again.
                result.onSuccess { response ->
                    val versionData = response.data
                    if (response.code == 200 && versionData != null && versionData.hasUpdate) {
                        _versionCheckState.value = VersionCheckState(versionData, currentVersion)
                        _showUpdateDialog.value = true
                    }
                    
                    // 更新最后检查时间
                    userProfilePreferences.setLastVersionCheckTime(System.currentTimeMillis())
                }.onFailure {
                    // 失败时不做处理
                }
            } catch (e: Exception) {
                // 忽略检查过程中的异常
            } finally {
                // Runs on every path past the throttle, including swallowed exceptions, so loading
                // is always turned off.
                _isLoading.value = false
            }
        }
    }
    
    // 关闭更新对话框
    fun dismissUpdateDialog() {
        _showUpdateDialog.value = false
    }
    
    // 设置稍后提醒
    fun setRemindLater() {
        viewModelScope.launch {
            // 将上次检查时间设为3天后，推迟下一次检查
            val reminderTime = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(3)
            // With the time three days ahead, shouldCheckForUpdate turns true again only after
            // four days.
            userProfilePreferences.setLastVersionCheckTime(reminderTime)
            _showUpdateDialog.value = false
        }
    }
    
    // 设置今天不再提醒
    fun setDoNotRemindToday() {
        viewModelScope.launch {
            // 将上次检查时间设为当前时间，推迟下一次检查
            val reminderTime = System.currentTimeMillis()
            // Stores now as the last check, so the next automatic check waits a full day.
            userProfilePreferences.setLastVersionCheckTime(reminderTime)
            _showUpdateDialog.value = false
        }
    }
    
    // 下载更新包：关闭对话框并交给 AppDownloadService 下载（校验信息取自当前的版本检查结果）
    fun downloadUpdate(downloadUrl: String, versionName: String, fileSize: String) {
        _showUpdateDialog.value = false
        // With no stored result, md5 and updateContent fall back to empty strings and versionCode
        // to 0.
        val response = _versionCheckState.value?.response
        AppDownloadService.startDownload(
            context = context,
            downloadUrl = downloadUrl,
            versionName = versionName,
            md5 = response?.md5 ?: "",
            updateContent = response?.updateContent ?: "",
            versionCode = response?.versionCode ?: 0
        )
    }
    
    // 清除版本检查状态
    fun clearVersionCheckState() {
        // Dismissing the dialog keeps this state; only this call resets it.
        _versionCheckState.value = null
    }
}
