/*
 * Checks the server for a newer app version and publishes the outcome as a Compose State that
 * moves from Idle through Checking to NoUpdate, Error, UpdateAvailable or ReadyToInstall. When the
 * server reports an update, checkForUpdate first looks for an APK that AppDownloadService or
 * SilentUpdateService has already downloaded. Failing that, it reports whether a download seems to
 * be running, or starts one on Wi-Fi. It then records the expected version and MD5 and registers a
 * DownloadManager completion receiver, which moves the state to ReadyToInstall once a finished
 * file hashes to that MD5. installUpdate passes the file to the system installer, and onCleared
 * removes the receiver.
 */
package com.galderen.ai.ui.viewmodels

import android.app.Application
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Environment
import android.util.Log
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galderen.ai.data.repository.VersionRepository
import com.galderen.ai.service.AppDownloadService
import com.galderen.ai.service.SilentUpdateService
import java.io.File
import java.security.MessageDigest
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@HiltViewModel
class CheckUpdateViewModel @Inject constructor(
    application: Application,
    private val versionRepository: VersionRepository
) : AndroidViewModel(application) {

    /**
     * Only this class writes the state; the UI reads it through the read-only checkState.
     */
    private val _checkState = mutableStateOf<UpdateCheckState>(UpdateCheckState.Idle)
    val checkState: State<UpdateCheckState> = _checkState

    /**
     * Non-null only between registration and unregistration, which lets a later check replace an
     * earlier receiver.
     */
    private var downloadCompleteReceiver: BroadcastReceiver? = null

    /**
     * Set just before the receiver is registered; the receiver compares a completed download
     * against these so a file for another version or hash does not yield ReadyToInstall.
     */
    private var expectedVersion: String? = null
    private var expectedMd5: String? = null

    sealed class UpdateCheckState {
        object Idle : UpdateCheckState()
        object Checking : UpdateCheckState()
        data class UpdateAvailable(val version: String, val isDownloading: Boolean = false) : UpdateCheckState()
        data class ReadyToInstall(val version: String, val apkFile: File, val updateContent: String = "") : UpdateCheckState()
        data class NoUpdate(val message: String) : UpdateCheckState()
        data class Error(val message: String) : UpdateCheckState()
    }

    /**
     * 检查更新
     */
    fun checkForUpdate() {
        // The coroutine is tied to viewModelScope, so an unfinished check is cancelled when the
        // ViewModel is cleared.
        viewModelScope.launch {
            _checkState.value = UpdateCheckState.Checking

            try {
                val packageInfo = getApplication<Application>().packageManager
                    .getPackageInfo(getApplication<Application>().packageName, 0)
                // toInt keeps only the low 32 bits of the long version code, because checkVersion
                // takes an Int.
                val currentVersionCode = packageInfo.longVersionCode.toInt()

                val result = versionRepository.checkVersion(currentVersionCode)
                result.onSuccess { responseData ->
                    val data = responseData.data
                    // All three conditions must hold; for example, code 500 with hasUpdate true
                    // falls to NoUpdate rather than Error.
                    if (responseData.code == 200 && data != null && data.hasUpdate) {
                        Log.d("CheckUpdate", "发现新版本: ${data.latestVersion}, md5=${data.md5}")

                        // 优先检查已下载且 md5 验证通过的更新
                        if (AppDownloadService.hasValidUpdate(getApplication(), data.latestVersion, data.md5, false)) {
                            // Three sources are tried in order, and return@onSuccess on the first
                            // match skips the download start and the receiver registration below.
                            val pendingInfo = AppDownloadService.getPendingUpdateInfo(getApplication())
                            if (pendingInfo != null) {
                                val (version, path, md5, content) = pendingInfo
                                // In this branch only existence is rechecked; version and MD5
                                // matching is left to the preceding hasValidUpdate call.
                                val file = File(path)
                                if (file.exists()) {
                                    Log.d("CheckUpdate", "发现已下载且验证通过的更新: $version, md5=$md5")
                                    _checkState.value = UpdateCheckState.ReadyToInstall(version, file, content)
                                    return@onSuccess
                                }
                            }
                        }

                        // 检查 AppDownloadService 的下载（需与服务器版本及 md5 一致）
                        if (AppDownloadService.hasPendingUpdate(getApplication())) {
                            val pendingInfo = AppDownloadService.getPendingUpdateInfo(getApplication())
                            if (pendingInfo != null) {
                                val (version, path, _, content) = pendingInfo
                                val file = File(path)
                                // The && chain hashes the file only when it exists and the
                                // versions match, and hashing runs on the IO dispatcher because it
                                // reads the whole APK.
                                if (file.exists() && version == data.latestVersion && withContext(Dispatchers.IO) { fileMatchesMd5(file, data.md5) }) {
                                    Log.d("CheckUpdate", "发现 AppDownloadService 已下载的更新: $version, path=$path")
                                    _checkState.value = UpdateCheckState.ReadyToInstall(version, file, content)
                                    return@onSuccess
                                }
                            }
                        }

                        // AppDownloadService 没有，检查 SilentUpdateService
                        if (SilentUpdateService.hasPendingUpdate(getApplication())) {
                            val pendingInfo = SilentUpdateService.getPendingUpdateInfo(getApplication())
                            if (pendingInfo != null) {
                                // This service's info has three parts and no update text, so the
                                // server's updateContent is used, or an empty string when it is
                                // null.
                                val (version, path, _) = pendingInfo
                                val file = File(path)
                                if (file.exists() && version == data.latestVersion && withContext(Dispatchers.IO) { fileMatchesMd5(file, data.md5) }) {
                                    Log.d("CheckUpdate", "发现 SilentUpdateService 已下载的更新: $version, path=$path")
                                    _checkState.value = UpdateCheckState.ReadyToInstall(version, file, data.updateContent ?: "")
                                    return@onSuccess
                                }
                            }
                        }

                        // 检查是否正在下载（通过文件存在判断）
                        if (isUpdateDownloading()) {
                            // A non-empty APK in the download folder is taken as an ongoing
                            // download, so no second one is started.
                            _checkState.value = UpdateCheckState.UpdateAvailable(data.latestVersion, isDownloading = true)
                        } else {
                            _checkState.value = UpdateCheckState.UpdateAvailable(data.latestVersion, isDownloading = false)
                            // WiFi下自动下载
                            if (AppDownloadService.isWifiConnected(getApplication())) {
                                AppDownloadService.startDownload(
                                    getApplication(),
                                    data.updateUrl,
                                    data.latestVersion,
                                    data.md5,
                                    data.updateContent,
                                    data.versionCode
                                )
                                _checkState.value = UpdateCheckState.UpdateAvailable(data.latestVersion, isDownloading = true)
                            }
                        }

                        // 注册下载完成广播
                        expectedVersion = data.latestVersion
                        expectedMd5 = data.md5
                        registerDownloadCompleteReceiver()
                    } else {
                        _checkState.value = UpdateCheckState.NoUpdate("当前已是最新版本")
                    }
                }.onFailure {
                    // Repository failures and thrown exceptions both end in the same Error
                    // message.
                    _checkState.value = UpdateCheckState.Error("检查更新失败，请稍后重试")
                }
            } catch (e: Exception) {
                Log.e("CheckUpdate", "检查更新出错", e)
                _checkState.value = UpdateCheckState.Error("检查更新失败，请稍后重试")
            }
        }
    }

    /**
     * 检查是否正在下载（通过下载目录中的 APK 文件判断）
     */
    private fun isUpdateDownloading(): Boolean {
        val downloadDir = getApplication<Application>().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        // getExternalFilesDir returns null when external storage is unavailable, so the internal
        // files directory is searched instead.
        val updateDir = downloadDir ?: getApplication<Application>().filesDir
        val files = updateDir.listFiles { file ->
            file.name.startsWith("app_update_v") && file.name.endsWith(".apk")
        }
        // Any non-empty app_update_v*.apk counts, complete or partial; a null listing from an
        // unreadable directory gives false.
        return files?.any { it.length() > 0 } == true
    }

    /**
     * 注册下载完成广播接收器
     */
    private fun registerDownloadCompleteReceiver() {
        // Removing the previous receiver first keeps at most one registered across repeated
        // checks.
        unregisterDownloadReceiver()
        downloadCompleteReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // The broadcast's download id is not read; AppDownloadService's pending marker
                // decides which file to check.
                if (AppDownloadService.hasPendingUpdate(getApplication())) {
                    val pendingInfo = AppDownloadService.getPendingUpdateInfo(getApplication())
                    if (pendingInfo != null) {
                        val (version, path, _, _) = pendingInfo
                        val file = File(path)
                        if (file.exists() && version == expectedVersion) {
                            val md5 = expectedMd5
                            // Hashing moves off the main thread, and the version is compared again
                            // afterwards because a newer check may have replaced expectedVersion
                            // meanwhile.
                            viewModelScope.launch {
                                val matches = withContext(Dispatchers.IO) { fileMatchesMd5(file, md5) }
                                if (matches && version == expectedVersion) {
                                    Log.d("CheckUpdate", "下载完成: ${file.absolutePath}")
                                    // No update text is available in this path, so ReadyToInstall
                                    // gets its empty default.
                                    _checkState.value = UpdateCheckState.ReadyToInstall(version, file)
                                    // The receiver stays registered through broadcasts that do not
                                    // match, and it is removed after the first verified
                                    // completion.
                                    unregisterDownloadReceiver()
                                }
                            }
                        }
                    }
                }
            }
        }
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // Android 14 and later require an explicit exported flag when registering a receiver at
        // runtime, so the flag is passed only on those levels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            getApplication<Application>().registerReceiver(downloadCompleteReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            getApplication<Application>().registerReceiver(downloadCompleteReceiver, filter)
        }
    }

    /**
     * 安装 APK 更新
     */
    fun installUpdate(apkFile: File) {
        val context = getApplication<Application>()
        val intent = Intent(Intent.ACTION_VIEW).apply {
            // NEW_TASK is required because the activity is started from the Application context,
            // not from an Activity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

            // The authority must equal the provider declared as packageName plus ".fileprovider";
            // getUriForFile throws for a file outside that provider's configured paths, and
            // nothing here catches it.
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                apkFile
            )
            // This MIME type routes the intent to the package installer.
            setDataAndType(uri, "application/vnd.android.package-archive")
        }
        context.startActivity(intent)
    }

    /**
     * 清除已下载的更新
     */
    fun clearDownloadedUpdate() {
        // Only the download service's marker is cleared; checkState is untouched, so callers may
        // also need resetState.
        AppDownloadService.clearDownloadMarker(getApplication())
    }

    /**
     * 重置状态
     */
    fun resetState() {
        // The receiver is not removed here, so a later verified completion can still move the
        // state from Idle to ReadyToInstall.
        _checkState.value = UpdateCheckState.Idle
    }

    override fun onCleared() {
        super.onCleared()
        // The receiver is registered on the Application context, which outlives the ViewModel, so
        // it has to be removed here.
        unregisterDownloadReceiver()
    }

    private fun fileMatchesMd5(file: File, expected: String?): Boolean {
        // A null or blank expected hash, or a path that is not a regular file, always fails; with
        // no MD5 from the server, no downloaded file is accepted.
        if (expected.isNullOrBlank() || !file.isFile) return false
        return try {
            val digest = MessageDigest.getInstance("MD5")
            file.inputStream().use { input ->
                val buffer = ByteArray(8192)
                // The file is read in 8 KiB chunks so the APK is never held in memory whole.
                var read = input.read(buffer)
                while (read != -1) {
                    digest.update(buffer, 0, read)
                    read = input.read(buffer)
                }
            }
            // The 16-byte digest becomes 32 lowercase hex characters; trim and ignoreCase let an
            // expected value with uppercase letters or surrounding spaces still match.
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            actual.equals(expected.trim(), ignoreCase = true)
        } catch (e: Exception) {
            // Any read or digest error counts as a mismatch.
            false
        }
    }

    private fun unregisterDownloadReceiver() {
        downloadCompleteReceiver?.let {
            try {
                getApplication<Application>().unregisterReceiver(it)
            } catch (_: Exception) {}
            downloadCompleteReceiver = null
        }
    }
}
