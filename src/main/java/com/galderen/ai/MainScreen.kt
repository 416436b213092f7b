/*
 * Composes the app's root screen and owns the state that ties startup login, loading and the two
 * update dialogs together. The login session arrives as a flow from the activity's preferences,
 * and its first non-null value runs the startup check, which writes the loading flag and start
 * destination that MainActivityOnCreateContent reads. A pending update flagged by the activity is
 * re-checked by PendingUpdateCheckAction, which fills pendingUpdateInfo and can raise
 * showPendingUpdateDialog. When that flag is false again, the stored info is reported through
 * onUpdateRequested, and any preload error is drawn over the bottom of the content.
 */
package com.galderen.ai

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galderen.ai.service.AppDownloadService
import com.galderen.ai.ui.viewmodels.VersionViewModel
import java.io.File

/**
 * 应用启动后的根界面（MainActivity.setContent 调用）。
 *
 * - 首次拿到登录会话后执行一次 CheckStartupLogin：验证期间显示加载圈，之后 AppNavigation 从
 *   "login" 或 "main" 开始（MainActivityOnCreateContent）。
 * - 服务器版本更新对话框（UpdateDialog）与已下载待安装的更新对话框（MainActivityDialogContent）叠加在上面；
 *   MainActivity 的简单检查发现待安装更新时，由 PendingUpdateCheckAction 做完整检查并决定是否弹出。
 *
 * 更新对话框的按钮使用各自的动作类（StartVersionDownload、RemindLaterAction、InstallUpdateApk 等）；
 * onDownloadUpdate、onUpdateComplete、onInstallApk、onCheckInstallPermission、onDismissUpdateDialog
 * 是 MainActivity 为同样事件提供的回调，这里不重复调用。
 */
@Composable
fun MainScreen(
    isLoading: Boolean,
    preloadError: String?,
    mainActivity: MainActivity,
    versionViewModel: VersionViewModel,
    versionCheckState: VersionViewModel.VersionCheckState?,
    showUpdateDialog: Boolean,
    pendingCheckUpdate: Boolean,
    pendingCheckUpdateInfo: AppDownloadService.Companion.Quintuple<String, String, String, String, Int>?,
    onDismissUpdateDialog: () -> Unit,
    onDownloadUpdate: (String, String, String) -> Unit,
    onUpdateComplete: (File) -> Unit,
    onInstallApk: (File) -> Unit,
    onCheckInstallPermission: () -> Boolean,
    onUpdateRequested: (AppDownloadService.Companion.Quintuple<String, String, String, String, Int>) -> Unit
) {
    // The initial null means the first frames see no session even if one is stored; the startup
    // effect below is keyed on that null-to-value change.
    val authSessionState = mainActivity.userPreferences.authSession.collectAsState(initial = null)
    val isValidating = remember { mutableStateOf(false) }
    val isStartupLoading = remember { mutableStateOf(true) }
    // Stays null until CheckStartupLogin decides which route navigation starts from.
    val startupDestinationState = remember { mutableStateOf<String?>(null) }

    // 起始页只判定一次：key 在首次拿到会话时由 false 变为 true；之后的登录/退出由导航自己处理
    LaunchedEffect(authSessionState.value != null) {
        mainActivity.CheckStartupLogin(isValidating, isStartupLoading, startupDestinationState, authSessionState)
    }

    // MainActivity 自己的验证标志与启动验证任一进行中都显示加载圈
    val loadingState = remember { mutableStateOf(true) }
    // loadingState starts as true, so the spinner already shows on the first frame before this
    // effect has run once.
    LaunchedEffect(isLoading, isStartupLoading.value) {
        loadingState.value = isLoading || isStartupLoading.value
    }

    // 启动时检查版本信息变更（每天最多一次，由 VersionViewModel 判断）
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once each time MainScreen enters composition, not on every
        // recomposition.
        versionViewModel.checkForUpdate()
    }

    val showPendingUpdateDialog = remember { mutableStateOf(false) }
    val pendingUpdateInfo = remember {
        mutableStateOf<AppDownloadService.Companion.Quintuple<String, String, String, String, Int>?>(null)
    }
    // MainActivity 发现待安装的更新包后，做完整检查（已安装、过时包清理、提醒次数）再决定是否弹出
    LaunchedEffect(pendingCheckUpdate, pendingCheckUpdateInfo) {
        // Both conditions must hold; because the effect is keyed on both values, a new info object
        // while the flag is set triggers another full check.
        if (pendingCheckUpdate && pendingCheckUpdateInfo != null) {
            PendingUpdateCheckAction(mainActivity, pendingUpdateInfo, showPendingUpdateDialog).invoke()
        }
    }
    // 用户对待安装对话框作出选择（安装、今天不再提醒或关闭）后，清除 MainActivity 的等待标志
    LaunchedEffect(showPendingUpdateDialog.value) {
        // On the first composition the flag is false and pendingUpdateInfo is still null, so
        // nothing is reported; a report happens when the flag drops to false while info is stored.
        if (!showPendingUpdateDialog.value) {
            pendingUpdateInfo.value?.let(onUpdateRequested)
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // versionCheckState and showUpdateDialog arrive as plain values; rememberUpdatedState
        // wraps each in a State that follows the latest value passed to MainScreen, which is the
        // form the content takes.
        MainActivityOnCreateContent(
            isLoading = loadingState,
            startupDestinationState = startupDestinationState,
            activity = mainActivity,
            versionViewModel = versionViewModel,
            versionCheckState = rememberUpdatedState(versionCheckState),
            showUpdateDialog = rememberUpdatedState(showUpdateDialog),
            showPendingUpdateDialog = showPendingUpdateDialog,
            pendingUpdateInfo = pendingUpdateInfo
        )
        // Drawn after the content inside the Box, so the error text sits on top of it at the
        // bottom centre; a null preloadError adds nothing.
        preloadError?.let { error ->
            Text(
                text = error,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(16.dp)
            )
        }
    }
}
