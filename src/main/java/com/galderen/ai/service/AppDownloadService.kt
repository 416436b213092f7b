/*
 * Manages self-updates of the app: it downloads a new APK through the system DownloadManager,
 * checks it, records it as ready to install and offers it through a notification. Callers use the
 * companion helpers, which store state in one SharedPreferences file under the keys below and then
 * start the service. The service enqueues the download, saves its id and listens for the
 * completion broadcast. On completion it checks the file by size, optional MD5, package name and
 * signing certificates, then saves a ready marker and broadcasts ACTION_DOWNLOAD_COMPLETE.
 * handleCompletedDownload covers downloads that finished while no receiver was listening, and
 * hasValidUpdate/getPendingUpdateInfo read the stored result later.
 */
package com.galderen.ai.service

import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import com.galderen.ai.R
import dagger.hilt.android.AndroidEntryPoint
import java.io.File
import java.io.FileInputStream
import java.math.BigInteger
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The companion functions only need a Context and work without a running service; each service
 * instance drives the single download described by its most recent start intent.
 */
@AndroidEntryPoint(Service::class)
class AppDownloadService : Hilt_AppDownloadService() {

    /**
     * Everything in the companion shares one preferences file, so any helper here can change the
     * state the others read.
     */
    companion object {
        private const val TAG = "AppDownloadService"
        /**
         * Used both for the channel created in onCreate and for the install notification, so the
         * two must stay equal.
         */
        const val CHANNEL_ID = "update_channel"
        /**
         * Fixed id, so a later install notification replaces the earlier one instead of adding a
         * second.
         */
        const val NOTIFICATION_ID = 1001

        /**
         * KEY_DOWNLOAD_READY, KEY_DOWNLOAD_APK_PATH and KEY_DOWNLOAD_VERSION together form the
         * "ready" record; KEY_DOWNLOAD_ID and KEY_DOWNLOAD_IN_PROGRESS form the "downloading"
         * record.
         */
        private const val PREFS_NAME = "app_download_prefs"
        private const val KEY_DOWNLOAD_READY = "download_ready"
        private const val KEY_DOWNLOAD_MD5 = "download_md5"
        private const val KEY_DOWNLOAD_VERSION = "download_version"
        private const val KEY_UPDATE_CONTENT = "update_content"
        private const val KEY_DOWNLOAD_APK_PATH = "download_apk_path"
        private const val KEY_DOWNLOAD_VERSION_CODE = "download_version_code"
        private const val KEY_DOWNLOAD_ID = "download_id"
        /**
         * Set to true on enqueue and false by clearDownloadingMarker; the shown code writes this
         * flag but never reads it.
         */
        private const val KEY_DOWNLOAD_IN_PROGRESS = "download_in_progress"

        // 广播相关
        const val ACTION_DOWNLOAD_COMPLETE = "com.galderen.ai.ACTION_DOWNLOAD_COMPLETE"
        /**
         * Shared by the service start intent and the completion broadcast.
         */
        const val EXTRA_VERSION_NAME = "version_name"
        const val EXTRA_VERSION_CODE = "version_code"

        // Intent extras
        const val EXTRA_DOWNLOAD_URL = "download_url"
        const val EXTRA_MD5 = "md5"

        /**
         * 启动下载（供外部调用）
         * @param context 上下文
         * @param downloadUrl 下载URL
         * @param versionName 版本名称
         * @param md5 APK MD5校验值
         * @param updateContent 更新说明（可选）
         * @param versionCode 版本号（可选）
         */
        fun startDownload(
            context: Context,
            downloadUrl: String,
            versionName: String,
            md5: String? = null,
            updateContent: String? = null,
            versionCode: Int = 0
        ) {
            // Checks run cheapest-first: an already verified file, then a running DownloadManager
            // task, then a task that finished unobserved; only when all fail is a new service
            // start issued.
            val prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE)

            // 检查是否已经下载完成（完整性校验）
            if (hasValidUpdate(context, versionName, md5)) {
                // Passing md5 here makes hasValidUpdate hash the whole file, so this early return
                // happens only for a file that really matches.
                Log.d(TAG, "版本 $versionName 已经下载完成，跳过重复下载")
                return
            }

            // 检查 DownloadManager 中是否已有该版本的下载任务在进行中
            val downloadManager = context.getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            // -1 is the "no saved task" sentinel, also the default after clearDownloadingMarker
            // removes the key.
            val existingDownloadId = prefs.getLong(KEY_DOWNLOAD_ID, -1L)
            if (existingDownloadId != -1L && isDownloadActive(downloadManager, existingDownloadId)) {
                val existingVersion = prefs.getString(KEY_DOWNLOAD_VERSION, "")
                // Same version already pending, running or paused: starting again would enqueue a
                // duplicate download.
                if (existingVersion == versionName) {
                    Log.d(TAG, "版本 $versionName 正在 DownloadManager 中下载，跳过重复启动")
                    return
                }
                // DownloadManager 中的任务版本不同，取消旧任务
                Log.d(TAG, "取消之前的下载任务: $existingDownloadId (版本: $existingVersion)")
                // A task for another version is dropped so its completion cannot be taken for the
                // requested version.
                downloadManager.remove(existingDownloadId)
            }

            // 检查并处理已完成的下载（可能在监听器丢失期间完成）
            val completedDownloadHandled = handleCompletedDownload(context)
            // After a remove above, the query normally finds no row and this returns false; it
            // returns true only when a saved task finished successfully and its file passed the
            // package and signature checks.
            if (completedDownloadHandled) {
                Log.d(TAG, "发现已完成的下载任务，标记为就绪，跳过重新下载")
                // 再次检查版本是否匹配
                if (hasValidUpdate(context, versionName, md5)) {
                    // The finished download may be a different version or fail the MD5, so a true
                    // result from handleCompletedDownload alone does not stop a new download.
                    Log.d(TAG, "已完成的下载验证通过，跳过重复下载")
                    return
                } else {
                    Log.d(TAG, "已完成的下载验证失败，继续新下载")
                }
            }

            // 清除可能存在的"下载中"标记，允许开始新下载
            clearDownloadingMarker(context)

            // 保存更新内容和版本号（如果提供）
            if (updateContent != null) {
                // clearDownloadingMarker just ran so the new service start cannot be blocked by a
                // stale id; update content and version code are stored now because the service
                // intent carries neither update content nor a way to keep it.
                prefs.edit().putString(KEY_UPDATE_CONTENT, updateContent).apply()
            }
            if (versionCode > 0) {
                prefs.edit().putInt(KEY_DOWNLOAD_VERSION_CODE, versionCode).apply()
            }

            // The service reads these extras in onStartCommand; a null md5 is passed through and
            // simply disables MD5 checking there.
            val intent = Intent(context, AppDownloadService::class.java).apply {
                putExtra(EXTRA_DOWNLOAD_URL, downloadUrl)
                putExtra(EXTRA_VERSION_NAME, versionName)
                putExtra(EXTRA_MD5, md5)
                putExtra(EXTRA_VERSION_CODE, versionCode)
            }
            // Plain startService, not a foreground service; the work after this happens in
            // onStartCommand.
            context.startService(intent)
        }

        /**
         * 检查指定下载ID的任务状态
         * @return true = 任务存在且处于 PENDING/RUNNING/PAUSED 状态
         */
        private fun isDownloadActive(downloadManager: DownloadManager, downloadId: Long): Boolean {
            // Returns false both for an id DownloadManager no longer knows and for SUCCESSFUL or
            // FAILED tasks.
            val query = DownloadManager.Query()
            downloadManager.query(query.setFilterById(downloadId)).use { cursor ->
                if (cursor.moveToFirst()) {
                    // getColumnIndex returns -1 for an unknown column; COLUMN_STATUS is a standard
                    // column so the index is valid here.
                    val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                    val isActive = status == DownloadManager.STATUS_PENDING ||
                            status == DownloadManager.STATUS_RUNNING ||
                            status == DownloadManager.STATUS_PAUSED
                    Log.d(TAG, "查询下载状态: id=$downloadId, status=$status, isActive=$isActive")
                    return isActive
                }
            }
            Log.d(TAG, "下载任务不存在: id=$downloadId")
            // Reached only when the cursor has no row for this id.
            return false
        }

        /**
         * 清除下载"正在进行"标记
         */
        fun clearDownloadingMarker(context: Context) {
            // Touches only the "downloading" record; the ready record, version, MD5 and update
            // content stay. Compare clearDownloadMarker, which wipes the whole file.
            val prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            prefs.edit().apply {
                putBoolean(KEY_DOWNLOAD_IN_PROGRESS, false)
                remove(KEY_DOWNLOAD_ID)
                apply()
            }
            Log.d(TAG, "已清除下载进行中的标记")
        }

        /**
         * 处理已完成的下载任务（通过 query 查询所有状态）
         * 用于检测在监听器丢失期间已完成的下载
         */
        fun handleCompletedDownload(context: Context): Boolean {
            // Result: true only when the saved task is SUCCESSFUL, its file is found, non-empty,
            // readable as a package and signed like the installed app; in that case the ready
            // record is written. Every failure except a still-running task clears the downloading
            // record.
            val prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            val downloadId = prefs.getLong(KEY_DOWNLOAD_ID, -1L)
            // No saved id means nothing was enqueued or the marker was already cleared.
            if (downloadId == -1L) {
                return false
            }

            val downloadManager = context.getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            val query = DownloadManager.Query().setFilterById(downloadId)
            // use closes the cursor on each return path inside the block.
            downloadManager.query(query).use { cursor ->
                if (!cursor.moveToFirst()) {
                    return false
                }

                val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                val uriColumn = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)
                // COLUMN_LOCAL_URI may be missing or null, so the path is only resolved when both
                // exist.
                val uriString = if (uriColumn >= 0) cursor.getString(uriColumn) else null

                Log.d(TAG, "[handleCompletedDownload] 查询已保存下载: id=$downloadId, status=$status, uri=$uriString")

                if (status == DownloadManager.STATUS_SUCCESSFUL && uriString != null) {
                    // 将 URI 转换为文件路径
                    var apkPath = when {
                        uriString.startsWith("file://") -> File(uriString.removePrefix("file://"))
                        uriString.startsWith("content://") -> {
                            try {
                                val contentUri = Uri.parse(uriString)
                                // The descriptor is opened only to confirm the URI is readable;
                                // the File is rebuilt from the URI path, and a null from
                                // openFileDescriptor makes the whole branch null.
                                context.contentResolver.openFileDescriptor(contentUri, "r")?.use {
                                    val fdPath = contentUri.path
                                    // Only paths inside this app's own external data directory are
                                    // mapped; any other content path gives null and falls to the
                                    // fallback below.
                                    if (fdPath != null && fdPath.contains("/Android/data/${context.packageName}/")) {
                                        val externalDir = context.getExternalFilesDir(null)
                                        val relativePath = fdPath.substringAfter("/Android/data/${context.packageName}/")
                                        File(externalDir?.parentFile, relativePath)
                                    } else null
                                }
                            } catch (e: Exception) {
                                Log.w(TAG, "[handleCompletedDownload] 解析content URI失败: $uriString, ${e.message}")
                                null
                            }
                        }
                        else -> File(uriString)
                    }

                    // 解析出的路径不可用时，尝试默认下载路径
                    if (apkPath == null || !apkPath.exists()) {
                        // Rebuilds the name used by the service's startDownload, e.g. saved
                        // version 2.1 gives app_update_v2.1.apk in the external Downloads
                        // directory; this finds nothing when the service had to fall back to
                        // filesDir.
                        val savedVersion = prefs.getString(KEY_DOWNLOAD_VERSION, "") ?: ""
                        val fallbackFile = File(
                            context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                            "app_update_v$savedVersion.apk"
                        )
                        // A zero-length fallback file counts as absent.
                        apkPath = if (fallbackFile.exists() && fallbackFile.length() > 0) {
                            Log.d(TAG, "[handleCompletedDownload] 使用备用路径找到APK: ${fallbackFile.absolutePath}")
                            fallbackFile
                        } else null
                    }

                    // apkPath may still be a resolved file that exists, or the fallback, or null.
                    if (apkPath != null && apkPath.exists() && apkPath.length() > 0) {
                        val version = prefs.getString(KEY_DOWNLOAD_VERSION, "") ?: ""
                        val md5 = prefs.getString(KEY_DOWNLOAD_MD5, "")
                        val versionCode = prefs.getInt(KEY_DOWNLOAD_VERSION_CODE, 0)
                        Log.d(TAG, "[handleCompletedDownload] 发现已完成的下载: version=$version, path=${apkPath.absolutePath}, size=${apkPath.length()}, versionCode=$versionCode")

                        // APK完整性校验：尝试读取包信息
                        val pm = context.packageManager
                        // -1 stays when the archive cannot be parsed or parsing throws, which the
                        // next check treats as a corrupt file.
                        var detectedVersionCode = -1L
                        try {
                            val packageInfo = pm.getPackageArchiveInfo(apkPath.absolutePath, 0)
                            detectedVersionCode = packageInfo?.longVersionCode ?: -1L
                        } catch (e: Exception) {
                            Log.e(TAG, "[handleCompletedDownload] 读取APK版本号失败: ${e.message}")
                        }

                        // A versionCode of 0 or below also counts as unreadable, so such an APK is
                        // deleted even if it parses.
                        if (detectedVersionCode <= 0) {
                            Log.e(TAG, "[handleCompletedDownload] APK文件损坏或无效，无法读取版本号，删除文件")
                            apkPath.delete()
                            clearDownloadingMarker(context)
                            return false
                        }

                        // Package name and certificate check; see matchesInstalledApp.
                        if (!matchesInstalledApp(context, apkPath)) {
                            Log.e(TAG, "[handleCompletedDownload] APK包名或签名与当前应用不一致，删除文件")
                            apkPath.delete()
                            clearDownloadingMarker(context)
                            return false
                        }

                        Log.d(TAG, "[handleCompletedDownload] APK完整性验证通过: versionCode=$detectedVersionCode")

                        // 标记为下载就绪
                        val editor = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
                        // Version, MD5 and version code are read from the same preferences and
                        // written back, so this mainly sets the ready flag and the resolved path;
                        // blank MD5 and non-positive version code are left untouched.
                        editor.putBoolean(KEY_DOWNLOAD_READY, true)
                        editor.putString(KEY_DOWNLOAD_VERSION, version)
                        editor.putString(KEY_DOWNLOAD_APK_PATH, apkPath.absolutePath)
                        if (!md5.isNullOrBlank()) {
                            editor.putString(KEY_DOWNLOAD_MD5, md5)
                        }
                        if (versionCode > 0) {
                            editor.putInt(KEY_DOWNLOAD_VERSION_CODE, versionCode)
                        }
                        editor.apply()
                        Log.d(TAG, "[handleCompletedDownload] 已保存下载就绪标记: version=$version, versionCode=$versionCode")

                        // 清除进行中的标记
                        clearDownloadingMarker(context)
                        // The downloading record is cleared only after the ready record is
                        // written.
                        return true
                    } else {
                        Log.w(TAG, "[handleCompletedDownload] 下载完成但文件丢失或为空, 清除标记")
                        clearDownloadingMarker(context)
                        return false
                    }
                } else if (status == DownloadManager.STATUS_FAILED) {
                    // Failed tasks are forgotten so the next startDownload begins fresh.
                    Log.w(TAG, "[handleCompletedDownload] 下载失败(id=$downloadId), 清除标记")
                    clearDownloadingMarker(context)
                    return false
                }
                // 其他状态（PENDING, RUNNING, PAUSED）暂不处理，等待后续
                return false
            }
        }

        /**
         * 检查APK的包名和签名证书是否与当前已安装应用一致
         */
        private fun matchesInstalledApp(context: Context, apkFile: File): Boolean {
            // Any exception, including an unparseable archive, gives false.
            return try {
                val pm = context.packageManager
                val archive = pm.getPackageArchiveInfo(apkFile.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)
                    ?: return false
                // Checked before signatures so an APK for another package is rejected regardless
                // of who signed it.
                if (archive.packageName != context.packageName) return false
                val archiveSigning = archive.signingInfo ?: return false
                val installedSigning = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                    .signingInfo ?: return false
                // Compares against the installed app's current signers; a null or empty set always
                // fails.
                val installedSigners = installedSigning.apkContentsSigners?.toSet() ?: return false
                if (installedSigners.isEmpty()) return false
                // With several signers both sets must be equal, so an APK with an extra or missing
                // signer fails.
                if (archiveSigning.hasMultipleSigners()) {
                    archiveSigning.apkContentsSigners?.toSet() == installedSigners
                } else {
                    // With one signer, any certificate in the APK's signing history that is among
                    // the installed signers passes; for example an APK signed by a rotated key
                    // whose history still includes the installed certificate is accepted.
                    archiveSigning.signingCertificateHistory?.any { it in installedSigners } == true
                }
            } catch (e: Exception) {
                Log.e(TAG, "读取APK签名失败: ${e.message}")
                false
            }
        }

        /**
         * 检查当前网络是否为 WiFi
         */
        fun isWifiConnected(context: Context): Boolean {
            // Checks only the active network; a device with Wi-Fi up but traffic routed elsewhere
            // reports false.
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = connectivityManager.activeNetwork ?: return false
            val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
            // hasTransport(WIFI) is true even if the network is not validated.
            return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        }

        /**
         * 检查是否有待安装的更新
         * 只进行基本检查，不进行MD5校验
         */
        fun hasPendingUpdate(context: Context): Boolean {
            // With both targets null, only the ready flag, the stored path and the file size are
            // checked; no hashing happens.
            return hasValidUpdate(context, null, null)
        }

        /**
         * 检查更新是否有效
         * @param targetVersion 目标版本
         * @param expectedMd5 预期的MD5校验值
         * @param deleteOnMismatch 不匹配时是否删除文件（默认false）
         */
        fun hasValidUpdate(context: Context, targetVersion: String?, expectedMd5: String?, deleteOnMismatch: Boolean = false): Boolean {
            // Check order: ready flag and path, file present and non-empty, optional version
            // match, optional stored MD5 match, then optional hash of the file. The first failure
            // returns false.
            val prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            val downloadReady = prefs.getBoolean(KEY_DOWNLOAD_READY, false)
            val savedVersion = prefs.getString(KEY_DOWNLOAD_VERSION, "")
            val savedMd5 = prefs.getString(KEY_DOWNLOAD_MD5, "")
            val apkPath = prefs.getString(KEY_DOWNLOAD_APK_PATH, null)

            Log.d(TAG, "[hasValidUpdate] isReady=$downloadReady, apkPath=$apkPath, savedVersion=$savedVersion, targetVersion=$targetVersion")

            // 基本检查
            if (!downloadReady || apkPath == null) {
                // A missing path keeps the ready flag as it was; only the file check below wipes
                // state.
                Log.d(TAG, "[hasValidUpdate] 基本检查失败: isReady=$downloadReady, apkPath=$apkPath")
                return false
            }

            // Reading an empty file as invalid makes an interrupted write look like no update.
            val file = File(apkPath)
            val fileExists = file.exists()
            val fileLength = if (fileExists) file.length() else 0L
            Log.d(TAG, "[hasValidUpdate] 文件检查: exists=$fileExists, length=$fileLength, path=$apkPath")

            // 检查文件是否存在且有大小
            if (!fileExists || fileLength == 0L) {
                // clearDownloadMarker clears the whole preferences file, including update content
                // and any saved download id.
                Log.d(TAG, "[hasValidUpdate] 文件不存在或为空，清除标记")
                clearDownloadMarker(context)
                return false
            }

            // 版本号检查（如果指定了目标版本）
            if (!targetVersion.isNullOrBlank() && savedVersion != targetVersion) {
                // A blank targetVersion skips this check; mismatches keep the file unless
                // deleteOnMismatch is set.
                Log.d(TAG, "版本号不匹配: saved=$savedVersion, target=$targetVersion")
                if (deleteOnMismatch) {
                    file.delete()
                    clearDownloadMarker(context)
                }
                return false
            }

            // MD5校验（如果服务器返回了MD5）
            if (!expectedMd5.isNullOrBlank()) {
                // The cheap string compare runs first; a stored MD5 that differs avoids hashing
                // the file at all. The stored value compares case-sensitively, the file hash below
                // ignores case.
                if (savedMd5 != expectedMd5) {
                    Log.d(TAG, "保存的MD5不匹配: saved=$savedMd5, expected=$expectedMd5")
                    if (deleteOnMismatch) {
                        file.delete()
                        clearDownloadMarker(context)
                    }
                    return false
                }

                // 实际文件MD5校验
                val actualMd5 = calculateMd5(file)
                // Hashes the whole APK on the calling thread; a null from calculateMd5 (read
                // error) fails the check.
                if (actualMd5 == null || !actualMd5.equals(expectedMd5, ignoreCase = true)) {
                    Log.e(TAG, "文件MD5校验失败: actual=$actualMd5, expected=$expectedMd5")
                    if (deleteOnMismatch) {
                        file.delete()
                        clearDownloadMarker(context)
                    }
                    return false
                }
            }

            Log.d(TAG, "更新验证通过: version=$savedVersion, md5=$savedMd5")
            return true
        }

        /**
         * 获取待安装的更新信息
         */
        fun getPendingUpdateInfo(context: Context): Quintuple<String, String, String, String, Int>? {
            // Returns null unless hasPendingUpdate passes, so a returned path pointed at a
            // non-empty file when checked.
            if (!hasPendingUpdate(context)) return null

            val prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            // Order of fields: version name, APK path, MD5, update content, version code; missing
            // strings become "" and a missing code becomes 0.
            return Quintuple(
                prefs.getString(KEY_DOWNLOAD_VERSION, "") ?: "",
                prefs.getString(KEY_DOWNLOAD_APK_PATH, "") ?: "",
                prefs.getString(KEY_DOWNLOAD_MD5, "") ?: "",
                prefs.getString(KEY_UPDATE_CONTENT, "") ?: "",
                prefs.getInt(KEY_DOWNLOAD_VERSION_CODE, 0)
            )
        }

        /**
         * 清除下载标记
         */
        fun clearDownloadMarker(context: Context) {
            // clear() removes every key in this file, both the ready and the downloading records.
            context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .edit()
                .clear()
                .apply()
            Log.d(TAG, "已清除下载标记")
        }

        /**
         * 计算文件MD5
         */
        fun calculateMd5(file: File): String? {
            return try {
                // Reads in 8192-byte blocks so large APKs are hashed without loading them whole.
                val digest = MessageDigest.getInstance("MD5")
                FileInputStream(file).use { fis ->
                    val buffer = ByteArray(8192)
                    var read: Int
                    // read returns -1 at end of stream; a 0 return also ends the loop.
                    while (fis.read(buffer).also { read = it } > 0) {
                        digest.update(buffer, 0, read)
                    }
                }
                val md5Bytes = digest.digest()
                // The signum 1 keeps the number positive; toString(16) drops leading zeros, so a
                // digest starting with byte 0x00 yields 30 hex digits and padStart restores the
                // 32-character lowercase form.
                BigInteger(1, md5Bytes)
                    .toString(16)
                    .padStart(32, '0')
            } catch (e: Exception) {
                Log.e(TAG, "计算 MD5 失败: ${e.message}")
                null
            }
        }

        /**
         * 四元组数据类
         */
        data class Quadruple<A, B, C, D>(
            val first: A,
            val second: B,
            val third: C,
            val fourth: D
        )

        /**
         * 五元组数据类，包含版本号
         */
        data class Quintuple<A, B, C, D, E>(
            val first: A,
            val second: B,
            val third: C,
            val fourth: D,
            val fifth: E
        )
    }

    /**
     * SupervisorJob keeps one failed child from cancelling the scope; onDestroy cancels it.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * The id of the task this instance enqueued; the receiver matches broadcasts against it and -1
     * means none.
     */
    private var downloadId: Long = -1
    /**
     * Kept so a later registration or onDestroy can unregister the previous receiver.
     */
    private var downloadReceiver: BroadcastReceiver? = null
    /**
     * These three fields are overwritten by every onStartCommand, so verification and
     * notifications use the latest request's values.
     */
    private var versionName: String = ""
    private var downloadVersionCode: Int = 0
    private var expectedMd5: String? = null

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "下载服务已创建")
        createNotificationChannel()
    }

    /**
     * Each start reads its own extras into the fields above before any download logic runs.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val downloadUrl = intent?.getStringExtra(EXTRA_DOWNLOAD_URL)
        versionName = intent?.getStringExtra(EXTRA_VERSION_NAME) ?: ""
        downloadVersionCode = intent?.getIntExtra(EXTRA_VERSION_CODE, 0) ?: 0
        expectedMd5 = intent?.getStringExtra(EXTRA_MD5)

        if (downloadUrl.isNullOrBlank()) {
            // A sticky restart delivers a null intent, so it lands here and stops the service.
            Log.e(TAG, "下载URL为空")
            stopSelf()
            return START_NOT_STICKY
        }

        Log.d(TAG, "开始下载: $downloadUrl, version=$versionName, md5=$expectedMd5")

        // 开始下载
        startDownload(downloadUrl)

        // START_STICKY asks the system to recreate the service if killed; the recreated start has
        // no URL and stops at once.
        return START_STICKY
    }

    /**
     * Channels need API 26 or higher; the shown code calls this without a version check.
     */
    private fun createNotificationChannel() {
        // Creating a channel with an existing id keeps the user's chosen importance, so changing
        // IMPORTANCE_HIGH here has no effect on already-created channels.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "应用更新",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "应用版本更新通知"
        }

        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager?.createNotificationChannel(channel)
    }

    private fun startDownload(downloadUrl: String) {
        // The file name depends only on versionName, so an empty version gives app_update_v.apk
        // and every start for the same version targets the same file.
        val fileName = "app_update_v$versionName.apk"
        // 保存到应用私有外部存储的 Downloads 目录
        val externalDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: filesDir  // 如果外部存储不可用，使用内部存储
        // handleCompletedDownload's fallback looks for exactly this name in the external Downloads
        // directory.
        val apkFile = File(externalDir, fileName)

        // 检查文件是否已经存在且有效
        if (apkFile.exists() && apkFile.length() > 0) {
            // 验证APK完整性
            val pm = packageManager
            // -1 means unreadable; parse errors are caught so a bad file leads to deletion instead
            // of a crash.
            var versionCode = -1L
            try {
                val packageInfo = pm.getPackageArchiveInfo(apkFile.absolutePath, 0)
                versionCode = packageInfo?.longVersionCode ?: -1L
            } catch (e: Exception) {
                versionCode = -1L
            }

            // A file left from an earlier run is reused without hashing; only parsability, package
            // name and signing are checked here.
            if (versionCode > 0 && matchesInstalledApp(this, apkFile)) {
                Log.d(TAG, "APK文件已存在且有效: ${apkFile.absolutePath}, versionCode=$versionCode，跳过重复下载")

                // 更新下载标记
                val editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
                // Written like saveDownloadReadyMarker, but a blank MD5 is skipped here while that
                // method only skips null.
                editor.putBoolean(KEY_DOWNLOAD_READY, true)
                editor.putString(KEY_DOWNLOAD_VERSION, versionName)
                editor.putString(KEY_DOWNLOAD_APK_PATH, apkFile.absolutePath)
                if (!expectedMd5.isNullOrBlank()) {
                    editor.putString(KEY_DOWNLOAD_MD5, expectedMd5)
                }
                if (downloadVersionCode > 0) {
                    editor.putInt(KEY_DOWNLOAD_VERSION_CODE, downloadVersionCode)
                }
                editor.apply()

                // 显示安装通知
                showInstallNotification(apkFile)

                // 发送下载完成广播（携带版本号）
                val intent = Intent(ACTION_DOWNLOAD_COMPLETE).apply {
                    // setPackage limits the broadcast to receivers in this app.
                    setPackage(packageName)
                    putExtra(EXTRA_VERSION_NAME, versionName)
                    putExtra(EXTRA_VERSION_CODE, downloadVersionCode)
                }
                sendBroadcast(intent)
                Log.d(TAG, "APK已存在且有效，发送下载完成广播")

                // Nothing was enqueued, so downloadId stays -1 and onDestroy leaves the saved
                // marker alone.
                stopSelf()
                return
            } else {
                Log.w(TAG, "APK文件存在但无效，删除后重新下载")
                apkFile.delete()
            }
        }

        // 删除旧版本下载文件（如果存在但无效）
        if (apkFile.exists()) {
            // Reached when no reusable file exists; an existing zero-length file is removed so
            // DownloadManager can write the destination.
            apkFile.delete()
        }

        Log.d(TAG, "下载路径: ${apkFile.absolutePath}")

        // Network and charging settings allow any Wi-Fi or mobile connection, roaming included.
        val request = DownloadManager.Request(Uri.parse(downloadUrl)).apply {
            setTitle("正在下载新版本 $versionName")
            setDescription("请稍候...")
            // The system shows its own progress notification and keeps it after completion,
            // separate from the install notification.
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            setDestinationUri(Uri.fromFile(apkFile))
            setAllowedOverMetered(true)  // 允许使用流量下载
            setAllowedOverRoaming(true)
            setRequiresCharging(false)  // 不需要充电
            setAllowedNetworkTypes(
                DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE
            )
        }

        val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // enqueue returns at once; completion arrives later as
        // DownloadManager.ACTION_DOWNLOAD_COMPLETE.
        downloadId = downloadManager.enqueue(request)

        // 保存下载ID到 SharedPreferences（持久化到磁盘）
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_DOWNLOAD_IN_PROGRESS, true)
            .putBoolean(KEY_DOWNLOAD_READY, false)
            .remove(KEY_DOWNLOAD_APK_PATH)
            .putString(KEY_DOWNLOAD_VERSION, versionName)
            .putLong(KEY_DOWNLOAD_ID, downloadId)
            .also {
                // Ready is forced to false and the old path removed, so hasValidUpdate cannot
                // report the previous file while this one is downloading; blank MD5 and
                // non-positive version code keep any stored values.
                if (!expectedMd5.isNullOrBlank()) {
                    it.putString(KEY_DOWNLOAD_MD5, expectedMd5)
                }
                if (downloadVersionCode > 0) {
                    it.putInt(KEY_DOWNLOAD_VERSION_CODE, downloadVersionCode)
                }
            }
            .apply()

        // 注册广播接收器
        registerDownloadReceiver()

        // The receiver is registered after enqueue, so it only reacts through the downloadId
        // field.
        Log.d(TAG, "下载任务已创建, ID: $downloadId, 路径: ${apkFile.absolutePath}")
    }

    /**
     * Same effect as the companion clearDownloadingMarker, using the service itself as context.
     */
    private fun clearDownloadingMarker() {
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        prefs.edit()
            .putBoolean(KEY_DOWNLOAD_IN_PROGRESS, false)
            .remove(KEY_DOWNLOAD_ID)
            .apply()
    }

    private fun registerDownloadReceiver() {
        // Re-registering on each new download replaces the old receiver; the exception from
        // unregistering an unknown receiver is ignored.
        downloadReceiver?.let {
            try {
                unregisterReceiver(it)
            } catch (e: Exception) {
            }
        }
        // The system broadcast fires for every download on the device, hence the id filter below.
        downloadReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val receivedDownloadId = intent.getLongExtra(
                    DownloadManager.EXTRA_DOWNLOAD_ID,
                    -1
                )

                // Compares with the field at receive time, so a newer enqueue in this instance
                // makes older completions ignored.
                if (receivedDownloadId == downloadId) {
                    Log.d(TAG, "下载完成, ID: $receivedDownloadId")

                    // Work leaves the main thread because verification may hash and parse a large
                    // file.
                    serviceScope.launch {
                        handleDownloadComplete()
                    }
                }
            }
        }

        // On API 33 and up an explicit export flag is required for runtime receivers; older
        // versions use the two-argument form.
        val intentFilter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(
                downloadReceiver,
                intentFilter,
                Context.RECEIVER_EXPORTED
            )
        } else {
            registerReceiver(downloadReceiver, intentFilter)
        }
    }

    private suspend fun handleDownloadComplete() {
        // Cleared before the query so a later startDownload does not treat this id as still
        // running, whatever the outcome.
        clearDownloadingMarker()

        withContext(Dispatchers.IO) {
            try {
                val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                val query = DownloadManager.Query().setFilterById(downloadId)

                // Any exception, including a null local URI or a missing column, is caught below;
                // the service still stops afterwards.
                val cursor = downloadManager.query(query)
                if (cursor.moveToFirst()) {
                    val status = cursor.getInt(
                        cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                    )

                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        val uriString = cursor.getString(
                            cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)
                        )
                        val apkPath = Uri.parse(uriString).path

                        Log.d(TAG, "下载成功, 文件路径: $apkPath")

                        if (apkPath != null) {
                            verifyAndSaveApk(File(apkPath))
                        }
                    } else {
                        // COLUMN_REASON holds an error or pause code depending on the status.
                        val reason = cursor.getInt(
                            cursor.getColumnIndex(DownloadManager.COLUMN_REASON)
                        )
                        Log.e(TAG, "下载失败, status=$status, reason=$reason")
                    }
                }
                cursor.close()
            } catch (e: Exception) {
                Log.e(TAG, "处理下载完成时出错: ${e.message}")
            }
        }

        // Stops even after a failed download; onDestroy then unregisters the receiver and cancels
        // the scope.
        stopSelf()
    }

    /**
     * Checks run from cheapest to most costly; each failure deletes the file and returns without
     * writing any ready state, and the downloading record was already cleared by the caller.
     */
    private fun verifyAndSaveApk(apkFile: File) {
        try {
            if (!apkFile.exists()) {
                Log.e(TAG, "APK文件不存在: ${apkFile.absolutePath}")
                return
            }

            // 检查文件大小（APK文件至少应该有1MB）
            val fileSize = apkFile.length()
            // 1024 * 1024 = 1,048,576 bytes; a file of 1,000,000 bytes is rejected.
            if (fileSize < 1024 * 1024) {
                Log.e(TAG, "APK文件过小 (${fileSize} bytes)，可能下载不完整")
                apkFile.delete()
                return
            }

            Log.d(TAG, "APK文件大小: ${fileSize} bytes")

            // MD5校验（如果提供了预期的MD5）
            if (!expectedMd5.isNullOrBlank()) {
                val actualMd5 = calculateMd5(apkFile)
                Log.d(TAG, "MD5 校验: expected=$expectedMd5, actual=$actualMd5")
                if (actualMd5 == null || !actualMd5.equals(expectedMd5, ignoreCase = true)) {
                    Log.e(TAG, "MD5 校验失败")
                    apkFile.delete()
                    return
                }
            }

            // 包名与签名校验
            if (!matchesInstalledApp(this, apkFile)) {
                // Only a file that passed every check gets the ready marker, the notification and
                // the broadcast, in that order.
                Log.e(TAG, "APK包名或签名与当前应用不一致")
                apkFile.delete()
                return
            }

            // 保存下载完成标记
            saveDownloadReadyMarker(versionName, apkFile.absolutePath, expectedMd5, downloadVersionCode)

            // 显示安装通知
            showInstallNotification(apkFile)

            // 发送下载完成广播（携带版本号）
            val intent = Intent(ACTION_DOWNLOAD_COMPLETE).apply {
                setPackage(packageName)
                putExtra(EXTRA_VERSION_NAME, versionName)
                putExtra(EXTRA_VERSION_CODE, downloadVersionCode)
            }
            sendBroadcast(intent)
            Log.d(TAG, "APK验证成功，已保存，并发送下载完成广播")

        } catch (e: Exception) {
            Log.e(TAG, "验证APK时出错: ${e.message}")
        }
    }

    /**
     * 保存下载就绪标记（供内部和外部调用）
     * @param context 上下文
     * @param version 版本名称
     * @param apkPath APK文件路径
     * @param md5 APK MD5校验值
     * @param versionCode 版本号
     */
    fun saveDownloadReadyMarker(context: Context, version: String, apkPath: String, md5: String?, versionCode: Int = 0) {
        // Writes the ready record without checking the file; callers must verify first. A null md5
        // leaves any stored MD5 in place.
        val editor = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
        editor.putBoolean(KEY_DOWNLOAD_READY, true)
        editor.putString(KEY_DOWNLOAD_VERSION, version)
        editor.putString(KEY_DOWNLOAD_APK_PATH, apkPath)
        if (md5 != null) {
            editor.putString(KEY_DOWNLOAD_MD5, md5)
        }
        if (versionCode > 0) {
            editor.putInt(KEY_DOWNLOAD_VERSION_CODE, versionCode)
        }
        editor.apply()
        Log.d(TAG, "已保存下载完成标记: version=$version, path=$apkPath, md5=$md5, versionCode=$versionCode")
    }

    /**
     * Instance form used after verification; passes the service as context.
     */
    private fun saveDownloadReadyMarker(version: String, apkPath: String, md5: String?, versionCode: Int = 0) {
        saveDownloadReadyMarker(this, version, apkPath, md5, versionCode)
    }

    /**
     * Tapping the notification or its action starts the system package installer for the given
     * file.
     */
    private fun showInstallNotification(apkFile: File) {
        val installIntent = createInstallIntent(apkFile)
        
        // 添加 FLAG_IMMUTABLE 以提升安全性
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            installIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Request code 0 with FLAG_UPDATE_CURRENT means a later notification reuses the same
        // PendingIntent with the newest file's intent.
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_upload)
            .setContentTitle("新版本 $versionName 已下载完成")
            .setContentText(getString(R.string.install_update))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .addAction(android.R.drawable.ic_menu_save, "立即安装", pendingIntent)
            .build()

        // notify can throw when notification permission is denied on newer versions; the failure
        // is only logged and the ready state stays saved.
        try {
            val notificationManager = NotificationManagerCompat.from(this)
            notificationManager.notify(NOTIFICATION_ID, notification)
            Log.d(TAG, "安装通知已显示")
        } catch (e: Exception) {
            Log.e(TAG, "显示通知失败: ${e.message}")
        }
    }

    /**
     * 创建安装 Intent
     */
    private fun createInstallIntent(apkFile: File): Intent {
        // NEW_TASK is needed because the activity is started from a service context.
        return Intent(Intent.ACTION_VIEW).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            
            // 添加 URI 权限标志，确保安装器可以读取文件
            // 注意：FLAG_GRANT_WRITE_URI_PERMISSION 不应该在这里添加，
            // 因为我们只是要读取 APK 来安装，不需要写入权限
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            
            // getUriForFile throws IllegalArgumentException when no provider with this authority
            // covers the file's directory; that error is caught by the callers' try blocks only in
            // verifyAndSaveApk.
            val uri = FileProvider.getUriForFile(
                this@AppDownloadService,
                "${packageName}.fileprovider",
                apkFile
            )
            setDataAndType(uri, "application/vnd.android.package-archive")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The saved id is kept while DownloadManager may still be running the task.
        val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // A finished or unknown task has its id cleared; a running one keeps it so startDownload
        // or handleCompletedDownload can pick it up later.
        if (downloadId != -1L && !isDownloadActive(downloadManager, downloadId)) {
            clearDownloadingMarker()
        }
        // Cancelling here abandons any handleDownloadComplete still running.
        serviceScope.cancel()
        // Unregistering after onDestroy prevents the receiver from leaking; an error for an
        // already-unregistered receiver is ignored.
        downloadReceiver?.let {
            try {
                unregisterReceiver(it)
            } catch (e: Exception) {
            }
        }
        Log.d(TAG, "下载服务已销毁")
    }

    /**
     * Started-only service; binding is not supported.
     */
    override fun onBind(intent: Intent): IBinder? = null
}
