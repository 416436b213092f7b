/*
 * Hosts the app's Compose UI and runs its startup work. onCreate registers two in-app broadcast
 * receivers, starts the notification-then-overlay permission chain, warms up Unity in the
 * background and sets the content. Inside the composition, every stored auth session is checked
 * against the server's profile endpoint: success switches the per-user database and copies
 * profile, VIP level and V-coin data into preferences, while failure clears the login. A
 * pending-update check runs half a second after start and again each time onResume or the
 * download-complete broadcast calls the resumeCheckPendingUpdate lambda that the composition
 * stores. An SSO logout broadcast stops background services, clears login data and restarts the
 * activity in a fresh task.
 */
package com.galderen.ai

import android.Manifest
import android.content.BroadcastReceiver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.lifecycleScope
import com.galderen.ai.data.local.database.UserDatabaseManager
import com.galderen.ai.data.local.datastore.UserPreferences
import com.galderen.ai.data.local.datastore.UserProfilePreferences
import com.galderen.ai.data.remote.api.MembershipApi
import com.galderen.ai.data.remote.api.UserProfileApi
import com.galderen.ai.data.repository.AuthRepository
import com.galderen.ai.data.repository.DollRepository
import com.galderen.ai.dnd.ai.VectorDatabaseService
import com.galderen.ai.service.AppDownloadService
import com.galderen.ai.service.TokenValidationService
import com.galderen.ai.service.floating.FloatingWindowService
import com.galderen.ai.ui.theme.GalderenAppTheme
import com.galderen.ai.ui.viewmodels.VersionViewModel
import com.galderen.ai.unity.UnityManager
import com.galderen.ai.util.MembershipUtils
import com.galderen.ai.utils.PermissionManager
import dagger.hilt.android.AndroidEntryPoint
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * 主Activity
 */
@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    
    /**
     * Hilt fills these lateinit fields while super.onCreate runs, so reading any of them before
     * that throws UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var userPreferences: UserPreferences
    
    @Inject
    lateinit var userProfilePreferences: UserProfilePreferences
    
    @Inject
    lateinit var authRepository: AuthRepository
    
    @Inject
    lateinit var dollRepository: DollRepository
    
    @Inject
    lateinit var userProfileApi: UserProfileApi
    
    @Inject
    lateinit var membershipApi: MembershipApi
    
    /**
     * validateAndRestoreLoginState switches this manager to the validated user's id before it
     * syncs any profile data.
     */
    @Inject
    lateinit var userDatabaseManager: UserDatabaseManager
    
    @Inject
    lateinit var vectorDatabaseService: VectorDatabaseService
    
    // 单点登出广播接收器
    private var ssoLogoutReceiver: BroadcastReceiver? = null
    
    // ⭐ 下载完成广播接收器
    private var downloadCompleteReceiver: BroadcastReceiver? = null
    
    // ⭐ 暂存的更新检查回调，供 onResume 和广播接收器使用
    private var resumeCheckPendingUpdate: (() -> Unit)? = null
    
    // 通知权限（Android 13+）请求启动器
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            // The launcher is registered in a property initializer because
            // registerForActivityResult must be called before the activity reaches STARTED;
            // calling it later throws IllegalStateException.
            Log.d("MainActivity", "Notification permission granted")
            // 通知权限已授予后，请求悬浮窗权限
            checkAndRequestOverlayPermission()
        } else {
            Log.w("MainActivity", "Notification permission denied")
            // 即使通知权限被拒绝，也继续请求悬浮窗权限
            checkAndRequestOverlayPermission()
        }
    }
    
    // 安装权限请求启动器
    private val installPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { _ ->
        // 重新检查权限状态
        val canInstall = packageManager.canRequestPackageInstalls()
    }

    /**
     * Both receivers are registered before setContent. A download-complete broadcast that arrives
     * before the first composition finds resumeCheckPendingUpdate still null, and the safe call
     * turns it into a no-op.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        enableEdgeToEdge()
        
        // Stays registered for the whole activity lifetime and is unregistered in onDestroy.
        registerSsoLogoutReceiver()
        registerDownloadCompleteReceiver()
        
        // 请求必要的系统权限
        requestNecessaryPermissions()
        
        // 预初始化 Unity，避免首次点击时卡顿
        preInitializeUnity()

        setContent {
            // Starts as null until the settings flow first emits. ApplyThemeSettings is given the
            // State object, not the unwrapped value.
            val settingsState = userPreferences.settings.collectAsState(initial = null)
            val settings by settingsState
            val authSession by userPreferences.authSession.collectAsState(initial = null)
            var preloadError: String? by remember { mutableStateOf(null) }
            var isCheckingAuthStatus: Boolean by remember { mutableStateOf(true) }
            var isCheckingLoginState: Boolean by remember { mutableStateOf(false) }
            
            // Keyed on the settings value, so the theme is applied again each time a new settings
            // object arrives.
            LaunchedEffect(settings) {
                ApplyThemeSettings(settingsState)
            }
            
            // 监听 authSession 变化，当登录状态恢复时重新验证 Token
            LaunchedEffect(authSession) {
                // The effect restarts whenever authSession changes, and the flag stops a second
                // validation from starting while one is already running in this composition.
                if (!isCheckingLoginState && authSession != null) {
                    isCheckingLoginState = true
                    try {
                        // The result is true only for a successful HTTP response with a non-null
                        // body. Any other outcome, including an exception, clears the stored
                        // login. As in CheckStartupLogin, a session without a token or user
                        // (userId -1) is not sent for validation: the server's 401 for it would
                        // trigger the SSO logout and restart this activity.
                        val authToken = userPreferences.getAuthToken()
                        val hasValidLogin = !authToken.isNullOrBlank() && authSession!!.userId != -1 &&
                            validateAndRestoreLoginState(authToken, authSession!!.userId)
                        if (!hasValidLogin) {
                            clearLoginState()
                        }
                    } catch (e: Exception) {
                        Log.e("MainActivity", "验证登录状态失败", e)
                        clearLoginState()
                    } finally {
                        isCheckingLoginState = false
                    }
                }
                // Runs on every key change, including the initial null session from
                // collectAsState, and lowers the loading flag whether or not a validation took
                // place.
                isCheckingAuthStatus = false
            }
            
            // 启动时检查版本信息变更
            val versionViewModel: VersionViewModel = hiltViewModel()
            // Both values are collected without an initial value, which the collectAsState
            // overload for StateFlow allows. hiltViewModel takes the ViewModel from the activity's
            // store, so it survives recomposition.
            val showUpdateDialog by versionViewModel.showUpdateDialog.collectAsState()
            val versionCheckState by versionViewModel.versionCheckState.collectAsState()
            
            // ⭐ 待执行的更新检查标志及待安装更新的信息
            var pendingCheckUpdate by remember { mutableStateOf(false) }
            // Holds the record returned by AppDownloadService.getPendingUpdateInfo, or null when
            // there is no pending package. It is read together with pendingCheckUpdate by
            // MainScreen.
            var pendingCheckUpdateInfo by remember {
                mutableStateOf<AppDownloadService.Companion.Quintuple<String, String, String, String, Int>?>(null)
            }
            
            // 每次递增都会触发一次待安装更新检查
            var pendingUpdateCheckTrigger by remember { mutableStateOf(0) }
            
            // 检查是否有待安装的更新包
            val checkPendingUpdate: () -> Unit = {
                val pendingUpdate = AppDownloadService.getPendingUpdateInfo(this@MainActivity)
                if (pendingUpdate != null) {
                    // Example: the first check finds a record, so both states are set. A later
                    // check that gets null while the flag is still true resets both. A null result
                    // with the flag already false writes nothing.
                    pendingCheckUpdateInfo = pendingUpdate
                    pendingCheckUpdate = true
                } else if (pendingCheckUpdate) {
                    // 已无待安装更新，重置标志
                    pendingCheckUpdate = false
                    pendingCheckUpdateInfo = null
                }
            }
            
            // APP 启动时检查一次待安装的版本
            LaunchedEffect(Unit) {
                // Keyed on Unit, so this runs once when the composition first enters, half a
                // second after it starts.
                delay(500)
                checkPendingUpdate()
            }
            
            // The effect also runs once with the initial key 0. The > 0 test keeps that run from
            // repeating the delayed startup check. Example: onResume raises the trigger from 0 to
            // 1, the effect relaunches and checkPendingUpdate runs.
            LaunchedEffect(pendingUpdateCheckTrigger) {
                if (pendingUpdateCheckTrigger > 0) {
                    checkPendingUpdate()
                }
            }
            
            // ⭐ 暂存到 resumeCheckPendingUpdate，供 onResume 和广播接收器调用
            resumeCheckPendingUpdate = {
                pendingUpdateCheckTrigger++
            }
            
            // The lambda assignment just above runs on each recomposition, so the field always
            // holds a lambda bound to the remembered trigger. Until the first composition it is
            // null, and both onResume and the download receiver skip it.
            GalderenAppTheme {
                // Of the update callbacks, only onUpdateRequested changes local state. Otherwise
                // pendingCheckUpdate is cleared only when a later check finds no pending package.
                MainScreen(
                    isLoading = isCheckingAuthStatus,
                    preloadError = preloadError,
                    mainActivity = this@MainActivity,
                    versionViewModel = versionViewModel,
                    versionCheckState = versionCheckState,
                    showUpdateDialog = showUpdateDialog,
                    pendingCheckUpdate = pendingCheckUpdate,
                    pendingCheckUpdateInfo = pendingCheckUpdateInfo,
                    onDismissUpdateDialog = { versionViewModel.dismissUpdateDialog() },
                    onDownloadUpdate = { downloadUrl, versionName, fileSize -> versionViewModel.downloadUpdate(downloadUrl, versionName, fileSize) },
                    onUpdateComplete = { apkFile -> 
                        // ⭐ 下载完成时不重置标志
                        // 用户可能选择"稍后安装"或取消安装，APK 还在等待安装
                    },
                    onInstallApk = { apkFile -> 
                        // ⭐ 点击安装按钮时不重置标志
                        // 因为用户可能取消安装返回 APP，此时 APK 还在，需要保持强制更新状态
                    },
                    onCheckInstallPermission = { checkInstallPermission() },
                    onUpdateRequested = { updateInfo -> 
                        // 用户点击更新按钮时，清除等待更新检查的标志
                        pendingCheckUpdate = false
                    }
                )
            }
        }
    }
    
    /**
     * 安装 APK
     */
    fun installApk(apkFile: File) {
        // Assigning flags replaces any earlier flags, so NEW_TASK is set first and the read grant
        // is added after it.
        val intent = Intent(Intent.ACTION_VIEW)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        
        // The authority must match the FileProvider declared for this package. getUriForFile
        // throws IllegalArgumentException for a file outside the provider's configured paths, and
        // because the call sits before the try, that exception reaches the caller.
        val uri = FileProvider.getUriForFile(
            this,
            "${packageName}.fileprovider",
            apkFile
        )
        // The package-archive MIME type routes the intent to the system installer, and the read
        // grant lets the installer open the content URI.
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        
        try {
            // Failures here, for example ActivityNotFoundException, are shown to the user as a
            // short toast instead of being thrown.
            startActivity(intent)
        } catch (e: Exception) {
            Log.e("MainActivity", "启动安装失败: ${e.message}")
            Toast.makeText(this, "安装失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * 验证并恢复登录状态
     */
    suspend fun validateAndRestoreLoginState(jwtToken: String?, userId: Int): Boolean {
        // Returns true only when the HTTP call succeeds and the body is non-null. Failures while
        // syncing membership or reading V-coin data are logged and do not change the result.
        return try {
            val authHeader = "Bearer $jwtToken"
            val response = userProfileApi.getUserProfile(authHeader)
            
            if (response.isSuccessful) {
                val userProfile = response.body()
                if (userProfile != null) {
                    Log.d("MainActivity", "Token验证成功，用户: ${userProfile.nickname}")
                    
                    // 切换用户数据库
                    val userIdStr = userId.toString()
                    // The database is keyed by the decimal user id. Example: userId 42 becomes
                    // "42".
                    userDatabaseManager.switchUser(null, userIdStr)
                    Log.d("MainActivity", "用户数据库已切换至: $userIdStr")
                    
                    // 同步用户信息到 DataStore
                    userProfile.nickname?.takeIf { it.isNotBlank() }?.let {
                        userProfilePreferences.updateNickname(it)
                    }
                    userProfile.signature?.takeIf { it.isNotBlank() }?.let {
                        userProfilePreferences.updateSignature(it)
                    }
                    userProfile.birthday?.takeIf { it.isNotBlank() }?.let {
                        userProfilePreferences.updateBirthday(it)
                    }
                    userProfile.avatarUrl?.takeIf { it.isNotBlank() }?.let {
                        userProfilePreferences.updateAvatar(it)
                    }
                    userProfile.gender?.takeIf { it.isNotBlank() }?.let {
                        userProfilePreferences.updateGender(it)
                    }
                    Log.d("MainActivity", "用户资料已同步到本地")
                    
                    // 加载会员信息
                    try {
                        // Success here is judged by the code field in the response body, not the
                        // HTTP status. The level is stored both through MembershipUtils and in the
                        // profile preferences.
                        val membershipResponse = membershipApi.getMembershipInfo(authHeader)
                        if (membershipResponse.code == 200 && membershipResponse.data != null) {
                            MembershipUtils.saveVipLevel(this, membershipResponse.data.level)
                            userProfilePreferences.updateVipLevel(membershipResponse.data.level)
                            Log.d("MainActivity", "会员信息已同步，VIP等级: ${membershipResponse.data.level}")
                        }
                    } catch (e: Exception) {
                        Log.w("MainActivity", "会员信息同步失败: ${e.message}")
                    }
                    
                    // 读取本地V币余额
                    try {
                        val currentProfile = userProfilePreferences.userProfile.first()
                        Log.d("MainActivity", "[VCOIN] 应用启动/登录时V币余额: ${currentProfile.vCoin}")
                    } catch (e: Exception) {
                        Log.w("MainActivity", "[VCOIN] 获取V币余额失败: ${e.message}")
                    }
                    
                    // 异步加载会员数据（不阻塞）
                    lifecycleScope.launch {
                        loadMembershipAfterLogin(this@MainActivity)
                    }
                    
                    // 异步加载V币余额（不阻塞）
                    lifecycleScope.launch {
                        loadVCoinAfterLogin(this@MainActivity)
                    }
                    
                    true
                } else {
                    Log.w("MainActivity", "获取用户资料失败，响应体为空")
                    false
                }
            } else {
                Log.w("MainActivity", "Token验证失败，HTTP状态码: ${response.code()}")
                false
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "验证登录状态时发生异常", e)
            false
        }
    }
    
    /**
     * 登录后加载会员数据：从服务器拉取会员等级并保存（VIP等级供各页面判断权益）
     */
    suspend fun loadMembershipAfterLogin(context: Context) {
        // A missing or blank token returns without a request. Any failure is only logged, so
        // callers never see an exception.
        try {
            val authToken = userPreferences.getAuthToken()
            if (authToken.isNullOrBlank()) return
            val vipLevel = MembershipUtils.syncAndSaveVipLevel(context, membershipApi, "Bearer $authToken")
            userProfilePreferences.updateVipLevel(vipLevel)
            Log.d(TAG, "[MEMBERSHIP] 登录后会员数据已加载，VIP等级: $vipLevel")
        } catch (e: Exception) {
            Log.w(TAG, "[MEMBERSHIP] 登录后加载会员数据失败: ${e.message}")
        }
    }
    
    /**
     * 登录后加载V币余额（包括限期V币）到本地
     */
    suspend fun loadVCoinAfterLogin(context: Context) {
        try {
            // Prefers the detailed credits, which also carry the limited balance and its expiry.
            // If that yields null, it falls back to the plain balance and updates only vCoin,
            // leaving the limited values as they were. If both yield null, nothing is written.
            val detail = authRepository.getUserCreditsDetail().getOrNull()
            if (detail != null) {
                userProfilePreferences.updateVCoin(detail.credits)
                userProfilePreferences.updateLimitedVCoin(detail.limitedCredits, detail.limitedCreditsExpiry)
                Log.d(TAG, "[VCOIN] 登录后V币余额已加载: ${detail.credits}")
            } else {
                authRepository.getUserCredits().getOrNull()?.let { credits ->
                    userProfilePreferences.updateVCoin(credits)
                    Log.d(TAG, "[VCOIN] 登录后V币余额已加载: $credits")
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "[VCOIN] 登录后加载V币余额失败: ${e.message}")
        }
    }
    
    /**
     * 清除登录状态
     */
    suspend fun clearLoginState() {
        // The three clears run in order inside one try, so an exception from an earlier clear
        // skips the later ones and is only logged.
        try {
            userPreferences.clearLoginInfo()
            userPreferences.clearAuthToken()
            userProfilePreferences.clearUserProfile()
            Log.d("MainActivity", "登录状态已清除")
        } catch (e: Exception) {
            Log.e("MainActivity", "清除登录状态时出错", e)
        }
    }
    
    /**
     * 启动 Token 验证后台服务
     */
    fun startTokenValidationService() {
        try {
            // Errors from startService, such as a refusal to start a background service, are
            // caught and logged.
            val serviceIntent = Intent(this, TokenValidationService::class.java)
            startService(serviceIntent)
            Log.d("MainActivity", "Token验证服务已启动")
        } catch (e: Exception) {
            Log.e("MainActivity", "启动Token验证服务失败: ${e.message}")
        }
    }
    
    /**
     * 停止 Token 验证后台服务
     */
    private fun stopTokenValidationService() {
        try {
            val serviceIntent = Intent(this, TokenValidationService::class.java)
            stopService(serviceIntent)
            Log.d("MainActivity", "Token验证服务已停止")
        } catch (e: Exception) {
            Log.e("MainActivity", "停止Token验证服务失败: ${e.message}")
        }
    }
    
    /**
     * 请求必要的系统权限
     */
    private fun requestNecessaryPermissions() {
        // 1. 首先请求通知权限 (Android 13+)
        if (!PermissionManager.hasNotificationPermission(this)) {
            // Below API 33, when hasNotificationPermission returns false, neither the launcher nor
            // the overlay check runs on this path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // 通知权限请求完成后，会在回调中请求悬浮窗权限
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        } else {
            // 2. 请求悬浮窗权限
            checkAndRequestOverlayPermission()
        }
    }
    
    /**
     * 检查并请求悬浮窗权限
     */
    private fun checkAndRequestOverlayPermission() {
        if (!PermissionManager.hasOverlayPermission(this)) {
            // The dialog is shown only while the overlay permission is missing. Granting or
            // denying it is left to PermissionManager.
            PermissionManager.showOverlayPermissionDialog(this@MainActivity)
        }
    }
    
    /**
     * 检查并获取安装权限
     */
    private fun checkInstallPermission(): Boolean {
        // Returns true only when installs are already allowed. Otherwise it opens this app's
        // unknown-sources settings page and returns false, so the caller has to try again once the
        // user comes back.
        val canInstall = packageManager.canRequestPackageInstalls()
        
        if (!canInstall) {
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
            // The package: URI makes the settings screen open on this app's own entry rather than
            // the full list.
            intent.data = Uri.parse("package:$packageName")
            installPermissionLauncher.launch(intent)
            return false
        }
        
        return true
    }
    
    /**
     * 获取 APK 文件的版本号，用于判断是否需要删除
     * 返回版本号，如果无法读取则返回 -1
     */
    fun getApkVersionCode(apkFile: File): Long {
        return try {
            // getPackageArchiveInfo returns null for a file it cannot parse, which maps to -1.
            // Cleanup treats any result of 0 or less as unreadable and keeps the file.
            val packageInfo = packageManager.getPackageArchiveInfo(apkFile.absolutePath, 0)
            packageInfo?.longVersionCode ?: -1
        } catch (e: Exception) {
            Log.w("MainActivity", "[CLEANUP] 读取APK版本号失败: ${apkFile.name}, ${e.message}")
            -1
        }
    }
    
    /**
     * Copies the content into one fixed cache file, reads it through getApkVersionCode, and
     * deletes it in finally on every path. Example: openInputStream returns null, -1 is returned,
     * and the temp file is still removed.
     */
    private fun getApkVersionCodeFromUri(uri: Uri): Long {
        val tempFile = File(cacheDir, "apk_version_check.apk")
        return try {
            contentResolver.openInputStream(uri)?.use { input ->
                tempFile.outputStream().use { output -> input.copyTo(output) }
            } ?: return -1
            getApkVersionCode(tempFile)
        } catch (e: Exception) {
            Log.w("MainActivity", "[CLEANUP] 读取APK版本号失败: $uri, ${e.message}")
            -1
        } finally {
            tempFile.delete()
        }
    }
    
    /**
     * 检查并删除旧的 APK 文件
     * 条件：版本号 <= 当前版本号
     * 共享目录和 APP 私有目录的文件都检查
     */
    fun cleanupOldApkFiles() {
        // 获取当前 APP 版本号
        val currentVersionCode = try {
            // If the app's own version code cannot be read, cleanup stops before touching any
            // file. Example with current 120: a file with version code 118 is deleted, 121 is
            // kept, and -1 is kept.
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            packageInfo.longVersionCode
        } catch (e: Exception) {
            Log.e("MainActivity", "[CLEANUP] 获取当前版本号失败: ${e.message}")
            return
        }
        
        var deletedCount = 0
        var freedBytes = 0L
        
        // 1. 扫描私有目录
        try {
            // getExternalFilesDir returns null when shared storage is unavailable, and the null
            // check skips this directory in that case.
            val privateDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            if (privateDir != null && privateDir.exists()) {
                // Only names that start with app_update_v and end with .apk are considered.
                // listFiles returns null on an I/O error, and the safe call then skips the loop.
                val apkFiles = privateDir.listFiles { file ->
                    file.name.startsWith("app_update_v") && file.name.endsWith(".apk")
                }
                
                apkFiles?.forEach { file ->
                    try {
                        val apkVersionCode = getApkVersionCode(file)
                        // 版本号不高于当前版本才删除，更高版本保留
                        if (apkVersionCode > 0 && apkVersionCode <= currentVersionCode) {
                            val fileSize = file.length()
                            // The size is read before the delete, because once the file is gone
                            // length() reports 0.
                            if (file.delete()) {
                                deletedCount++
                                freedBytes += fileSize
                                Log.d("MainActivity", "[CLEANUP] 已删除私有目录APK: ${file.name} (versionCode: $apkVersionCode <= $currentVersionCode, 大小: ${fileSize / 1024}KB)")
                            } else {
                                Log.w("MainActivity", "[CLEANUP] 删除私有目录APK失败: ${file.name}")
                            }
                        } else if (apkVersionCode <= 0) {
                            // 无法读取版本号，保留文件
                            Log.d("MainActivity", "[CLEANUP] 无法读取APK版本号，保留文件: ${file.name}")
                        }
                        // 如果 apkVersionCode > currentVersionCode，不删除（这是真正的更新）
                    } catch (e: Exception) {
                        Log.e("MainActivity", "[CLEANUP] 处理私有目录APK时出错: ${file.name}, ${e.message}")
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "[CLEANUP] 扫描私有目录时出错: ${e.message}")
        }
        
        // 2. 扫描公共目录
        try {
            // On Android 10 and later, shared Downloads entries are reached through MediaStore
            // rows and content URIs instead of file paths.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+ 使用 MediaStore
                val projection = arrayOf(
                    MediaStore.Downloads._ID,
                    MediaStore.Downloads.DISPLAY_NAME,
                    MediaStore.Downloads.SIZE
                )
                
                // In SQL LIKE both % and _ are wildcards, so the underscores in the pattern also
                // match any single character. The version check below still decides every
                // deletion.
                val selection = "${MediaStore.Downloads.DISPLAY_NAME} LIKE ?"
                val selectionArgs = arrayOf("app_update_v%.apk")
                
                val cursor = contentResolver.query(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    null
                )
                
                // use closes the cursor even when a row throws. A null cursor skips the whole
                // block.
                cursor?.use {
                    val idColumn = it.getColumnIndexOrThrow(MediaStore.Downloads._ID)
                    val nameColumn = it.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME)
                    val sizeColumn = it.getColumnIndexOrThrow(MediaStore.Downloads.SIZE)
                    
                    // A row whose columns cannot be read is logged and skipped with continue, so
                    // one bad row does not end the scan.
                    while (it.moveToNext()) {
                        val name: String?
                        val size: Long
                        val uri: Uri
                        try {
                            val id = it.getLong(idColumn)
                            name = it.getString(nameColumn)
                            size = it.getLong(sizeColumn)
                            
                            // 使用 content://URI 来读取文件版本号（而不是直接使用文件路径）
                            uri = ContentUris.withAppendedId(
                                MediaStore.Downloads.EXTERNAL_CONTENT_URI, id
                            )
                        } catch (e: Exception) {
                            Log.e("MainActivity", "[CLEANUP] 删除公共目录APK时出错: ${e.message}")
                            continue
                        }
                        
                        // getApkVersionCodeFromUri returns -1 instead of throwing on read errors,
                        // so unreadable entries fall through the > 0 test and are kept.
                        try {
                            // 将 content URI 复制到临时文件后读取包信息
                            val apkVersionCode = getApkVersionCodeFromUri(uri)
                            
                            // 版本号不高于当前版本才删除，更高版本保留
                            if (apkVersionCode > 0 && apkVersionCode <= currentVersionCode) {
                                try {
                                    // delete returns the number of rows removed. Only a positive
                                    // count adds to the totals, and the freed space uses the size
                                    // column from the cursor.
                                    val deleted = contentResolver.delete(uri, null, null)
                                    if (deleted > 0) {
                                        deletedCount++
                                        freedBytes += size
                                        Log.d("MainActivity", "[CLEANUP] 已删除公共目录APK: $name (versionCode: $apkVersionCode <= $currentVersionCode, 大小: ${size / 1024}KB)")
                                    }
                                } catch (e: Exception) {
                                    Log.e("MainActivity", "[CLEANUP] 删除公共目录APK时出错: ${e.message}")
                                }
                            }
                            // 如果 apkVersionCode > currentVersionCode，不删除（这是真正的更新）
                        } catch (e: Exception) {
                            // 无法读取版本号，保留文件
                        }
                    }
                }
            } else {
                // Android 9 及以下使用文件系统 API
                val publicDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS
                )
                // This branch repeats the rules of the private-directory scan on the public
                // Downloads folder for Android 9 and earlier.
                if (publicDir != null && publicDir.exists()) {
                    val apkFiles = publicDir.listFiles { file ->
                        file.name.startsWith("app_update_v") && file.name.endsWith(".apk")
                    }
                    
                    apkFiles?.forEach { file ->
                        try {
                            val apkVersionCode = getApkVersionCode(file)
                            // 版本号不高于当前版本才删除，更高版本保留
                            if (apkVersionCode > 0 && apkVersionCode <= currentVersionCode) {
                                val fileSize = file.length()
                                if (file.delete()) {
                                    deletedCount++
                                    freedBytes += fileSize
                                    Log.d("MainActivity", "[CLEANUP] 已删除公共目录APK: ${file.name} (versionCode: $apkVersionCode <= $currentVersionCode, 大小: ${fileSize / 1024}KB)")
                                } else {
                                    Log.w("MainActivity", "[CLEANUP] 删除公共目录APK失败: ${file.name}")
                                }
                            } else if (apkVersionCode <= 0) {
                                // 无法读取版本号，保留文件
                                Log.d("MainActivity", "[CLEANUP] 无法读取APK版本号，保留文件: ${file.name}")
                            }
                            // 如果 apkVersionCode > currentVersionCode，不删除（这是真正的更新）
                        } catch (e: Exception) {
                            Log.e("MainActivity", "[CLEANUP] 处理公共目录APK时出错: ${file.name}, ${e.message}")
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "[CLEANUP] 扫描公共目录时出错: ${e.message}")
        }
        
        // The MB figure uses integer division. Example: 3,500,000 bytes gives 3 MB, and anything
        // under 1 MB shows as 0.
        if (deletedCount > 0) {
            Log.i("MainActivity", "[CLEANUP] 清理完成: 删除 $deletedCount 个过时APK，共释放 ${freedBytes / 1024 / 1024}MB 空间")
        } else {
            Log.d("MainActivity", "[CLEANUP] 没有找到过时APK文件")
        }
    }
    
    /**
     * 预初始化 Unity，避免首次点击时卡顿
     */
    private fun preInitializeUnity() {
        // Skips initialization if Unity already reports ready. Otherwise it polls isReady every
        // 100 ms for at most 15000 ms, which is 150 checks, and only logs a timeout.
        // lifecycleScope cancels the wait if the activity is destroyed.
        lifecycleScope.launch {
            try {
                val unityManager = UnityManager.getInstance()
                if (!unityManager.isReady.value) {
                    Log.d("MainActivity", "Pre-initializing Unity...")
                    unityManager.initialize(this@MainActivity)
                    
                    // 等待 Unity 初始化完成（最多15秒）
                    var waitTime = 0
                    while (!unityManager.isReady.value && waitTime < 15000) {
                        delay(100)
                        waitTime += 100
                    }
                    
                    if (unityManager.isReady.value) {
                        Log.d("MainActivity", "Unity pre-initialized successfully")
                    } else {
                        Log.e("MainActivity", "Unity pre-initialization timeout")
                    }
                }
            } catch (e: Exception) {
                Log.e("MainActivity", "Error pre-initializing Unity", e)
            }
        }
    }
    
    /**
     * Uses RECEIVER_NOT_EXPORTED, so on Android 13 and later broadcasts from other apps cannot
     * reach this receiver. The receiver is kept in a field so onDestroy can unregister it.
     */
    private fun registerSsoLogoutReceiver() {
        ssoLogoutReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // handleSsoLogout suspends, so it is launched in lifecycleScope instead of being
                // run inside onReceive.
                if (intent.action == ACTION_SSO_LOGOUT) {
                    Log.w("MainActivity", "收到单点登出广播，执行退出登录")
                    lifecycleScope.launch {
                        handleSsoLogout()
                    }
                }
            }
        }
        
        val filter = IntentFilter(ACTION_SSO_LOGOUT)
        registerReceiver(ssoLogoutReceiver, filter, RECEIVER_NOT_EXPORTED)
        Log.d("MainActivity", "单点登出广播接收器已注册")
    }
    
    // ⭐ 注册下载完成广播接收器
    private fun registerDownloadCompleteReceiver() {
        // Forwards the broadcast to the lambda stored by the composition. That lambda raises the
        // trigger, which relaunches the pending-update check.
        downloadCompleteReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == "com.galderen.ai.ACTION_DOWNLOAD_COMPLETE") {
                    Log.d("MainActivity", "[UPDATE] 收到下载完成广播，触发更新检查")
                    // 触发更新检查
                    resumeCheckPendingUpdate?.invoke()
                }
            }
        }
        
        val filter = IntentFilter("com.galderen.ai.ACTION_DOWNLOAD_COMPLETE")
        // The flagged overload is used from Android 13 on. Older releases use the two-argument
        // registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(downloadCompleteReceiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(downloadCompleteReceiver, filter)
        }
        Log.d("MainActivity", "下载完成广播接收器已注册")
    }
    
    /**
     * Order: stop the floating window and token service, clear the stored login, post the toast to
     * the main looper, then start a new MainActivity. NEW_TASK with CLEAR_TASK removes the current
     * task, and finish ends this instance. Any failure is only logged.
     */
    suspend fun handleSsoLogout() {
        try {
            FloatingWindowService.stopService(this)
            stopTokenValidationService()
            
            clearLoginState()
            
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(this, "您的账号已在其他设备登录，请重新登录", Toast.LENGTH_LONG).show()
            }
            
            val intent = Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
            startActivity(intent)
            finish()
        } catch (e: Exception) {
            Log.e("MainActivity", "处理单点登出时出错", e)
        }
    }
    
    /**
     * Both receivers are unregistered here. The fields are not reset to null afterwards.
     */
    override fun onDestroy() {
        super.onDestroy()
        ssoLogoutReceiver?.let {
            unregisterReceiver(it)
            Log.d("MainActivity", "单点登出广播接收器已注销")
        }
        downloadCompleteReceiver?.let {
            unregisterReceiver(it)
            Log.d("MainActivity", "下载完成广播接收器已注销")
        }
    }
    
    /**
     * Unity is paused only when the activity is going to the background, not when it is finishing.
     */
    override fun onPause() {
        super.onPause()
        // App最小化或切换到后台时调用Unity的onPause
        if (!isFinishing) {
            UnityManager.getInstance().onPause()
        }
    }
    
    /**
     * Order on each resume: resume Unity, raise the pending-update trigger through the stored
     * lambda, then start the V-coin sync in its own coroutine so onResume does not wait on the
     * network.
     */
    override fun onResume() {
        super.onResume()
        // App恢复时调用Unity的onResume
        if (!isFinishing) {
            UnityManager.getInstance().onResume()
        }
        
        // ⭐ 当 APP 返回前台时，立即检查待安装更新
        resumeCheckPendingUpdate?.invoke()
        
        // 应用从后台恢复，同步V币余额
        lifecycleScope.launch {
            try {
                Log.d("MainActivity", "[VCOIN] 应用从后台恢复，开始同步V币余额")
                syncUserVCoinBalance()
            } catch (e: Exception) {
                Log.e("MainActivity", "[VCOIN] 同步V币余额失败", e)
            }
        }
    }
    
    /**
     * 权限请求结果回调
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Only request code 1001 is handled here. It logs the result and then continues to the
        // overlay check, whether the permission was granted or denied.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        
        when (requestCode) {
            1001 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("MainActivity", "Notification permission granted in onRequestPermissionsResult")
                } else {
                    Log.w("MainActivity", "Notification permission denied in onRequestPermissionsResult")
                }
                // 通知权限请求完成后，检查悬浮窗权限
                checkAndRequestOverlayPermission()
            }
        }
    }
    
    /**
     * Activity结果回调（处理系统设置页面返回）
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only request code 1002 is handled. It rechecks the overlay permission and logs the
        // result without acting on it.
        super.onActivityResult(requestCode, resultCode, data)
        
        when (requestCode) {
            1002 -> {
                if (PermissionManager.hasOverlayPermission(this)) {
                    Log.d("MainActivity", "Overlay permission granted")
                } else {
                    Log.w("MainActivity", "Overlay permission denied")
                }
            }
        }
    }
    
    /**
     * 同步V币余额：拉取服务器会员信息并记录本地V币余额
     */
    suspend fun syncUserVCoinBalance() {
        // Returns early when there is no token. It reads vCoin from preferences before and after
        // the membership request and logs the VIP level, but writes neither the level nor the
        // balance itself. Errors are only logged.
        try {
            // 获取认证Token
            val authToken = userPreferences.getAuthToken()
            if (authToken.isNullOrBlank()) {
                Log.w("MainActivity", "[VCOIN] 用户未登录，跳过同步")
                return
            }
            
            // 获取当前本地保存的V币余额（用于日志对比）
            val currentLocalVCoin = userProfilePreferences.userProfile.first().vCoin
            Log.d("MainActivity", "[VCOIN] 当前本地V币余额: $currentLocalVCoin")
            
            // 从服务器获取最新的会员信息
            val response = membershipApi.getMembershipInfo("Bearer $authToken")
            
            if (response.code == 200 && response.data != null) {
                Log.d("MainActivity", "[VCOIN] 会员信息已同步，VIP等级: ${response.data.level}")
            }
            
            Log.d("MainActivity", "[VCOIN] 同步完成，当前V币余额: ${userProfilePreferences.userProfile.first().vCoin}")
        } catch (e: Exception) {
            Log.e("MainActivity", "[VCOIN] 同步V币余额时发生异常", e)
        }
    }
    
    /**
     * ACTION_SSO_LOGOUT is public so senders can build a broadcast that matches the receiver's
     * filter. TAG is used by the membership and V-coin loaders.
     */
    companion object {
        private const val TAG = "MainActivity"
        const val ACTION_SSO_LOGOUT = "com.galderen.ai.ACTION_SSO_LOGOUT"
    }
}
