/*
 * Downloads an update APK through the system DownloadManager and opens the installer only if the
 * file's package name and signing certificates match the running app. The companion
 * startDownload() is the entry point, and it refuses to start the service while a persisted
 * in-progress flag is set. onStartCommand() passes the URL to the private startDownload(), which
 * enqueues the request, records the download id, sets the flag and registers a completion
 * receiver. The receiver reacts only to the recorded id. handleDownloadComplete() clears the flag,
 * verifies the file, installs it and stops the service, and onDestroy() clears the flag again and
 * unregisters the receiver.
 */
package com.galderen.ai.service

import android.app.DownloadManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.IBinder
import android.util.Log
import androidx.core.content.FileProvider
import dagger.hilt.android.AndroidEntryPoint
import java.io.File

/**
 * 应用更新下载服务
 *
 * 使用 DownloadManager 下载更新包，
 * 通过 SharedPreferences 中的标记位防止重复启动下载。
 */
@AndroidEntryPoint(Service::class)
class AppUpdateService : Hilt_AppUpdateService() {

    /**
     * This holds the id returned by enqueue(). It is -1 until a download is queued, and the
     * receiver ignores completion broadcasts for any other id.
     */
    private var downloadId: Long = -1
    private var downloadReceiver: BroadcastReceiver? = null
    /**
     * The name is remembered so that handleDownloadComplete() looks for the same file name that
     * was given to DownloadManager as the destination.
     */
    private var apkFileName: String = "app_update.apk"

    companion object {
        private const val TAG = "AppUpdateService"
        const val EXTRA_DOWNLOAD_URL = "download_url"
        const val EXTRA_FILE_NAME = "file_name"

        // SharedPreferences key：记录当前是否有下载任务在进行中
        private const val PREFS_NAME = "app_update_service_prefs"
        private const val KEY_DOWNLOAD_IN_PROGRESS = "download_in_progress"
        private const val KEY_DOWNLOAD_ID = "download_id"

        /**
         * 启动下载任务的可靠方式——使用 SharedPreferences 中的标记位避免重复启动
         */
        fun startDownload(context: Context, downloadUrl: String, fileName: String = "app_update.apk") {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val inProgress = prefs.getBoolean(KEY_DOWNLOAD_IN_PROGRESS, false)
            // The flag is set only after a request is enqueued and is cleared on completion or
            // destruction, so any call in between returns here without starting the service.
            if (inProgress) {
                Log.d(TAG, "已有下载任务在进行中，跳过重复启动 (downloadId=${prefs.getLong(KEY_DOWNLOAD_ID, -1)})")
                return
            }

            val intent = Intent(context, AppUpdateService::class.java).apply {
                putExtra(EXTRA_DOWNLOAD_URL, downloadUrl)
                putExtra(EXTRA_FILE_NAME, fileName)
            }
            context.startService(intent)
        }
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "更新服务已创建")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val downloadUrl = intent?.getStringExtra(EXTRA_DOWNLOAD_URL)
        val fileName = intent?.getStringExtra(EXTRA_FILE_NAME) ?: "app_update.apk"

        // A sticky restart delivers a null intent, which also lands here. The service then stops
        // itself, and onDestroy() clears the flag.
        if (downloadUrl.isNullOrBlank()) {
            Log.e(TAG, "下载URL为空")
            stopSelf()
            return START_NOT_STICKY
        }

        Log.d(TAG, "开始下载更新: $downloadUrl")
        startDownload(downloadUrl, fileName)

        return START_STICKY
    }

    override fun onBind(intent: Intent): IBinder? = null

    private fun startDownload(downloadUrl: String, fileName: String) {
        apkFileName = fileName

        // 删除旧文件（如果存在）
        val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val oldFile = File(downloadDir, fileName)
        // The old file is removed first so that a leftover file from an earlier download is not
        // taken for this one by the existence check in handleDownloadComplete().
        if (oldFile.exists()) oldFile.delete()

        val request = DownloadManager.Request(Uri.parse(downloadUrl)).apply {
            setTitle("正在下载更新")
            setDescription("Galderen AI 新版本")
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            setAllowedOverMetered(true)
            setAllowedOverRoaming(true)
        }

        val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The id is stored both in the field, for matching the completion broadcast, and in
        // preferences, where the companion only logs it.
        downloadId = downloadManager.enqueue(request)

        // 标记下载进行中
        val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
        prefs.putBoolean(KEY_DOWNLOAD_IN_PROGRESS, true)
        prefs.putLong(KEY_DOWNLOAD_ID, downloadId)
        prefs.apply()

        // 注册下载完成接收器
        registerDownloadReceiver()

        Log.d(TAG, "下载任务已创建, ID: $downloadId")
    }

    private fun clearDownloadingMarker() {
        val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
        prefs.putBoolean(KEY_DOWNLOAD_IN_PROGRESS, false)
        prefs.remove(KEY_DOWNLOAD_ID)
        prefs.apply()
    }

    private fun registerDownloadReceiver() {
        // Any earlier receiver is unregistered first so that a second onStartCommand() does not
        // leave two receivers active. Exceptions from one that is already unregistered are
        // ignored.
        downloadReceiver?.let {
            try { unregisterReceiver(it) } catch (_: Exception) {}
        }
        downloadReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                if (completedId == downloadId) {
                    Log.d(TAG, "下载完成, ID: $completedId")
                    handleDownloadComplete()
                }
            }
        }

        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // Android 13 added the export flag for receivers registered at runtime. The completion
        // broadcast comes from the system download provider, outside this app, so the receiver is
        // registered as exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            registerReceiver(downloadReceiver, filter)
        }
    }

    private fun handleDownloadComplete() {
        // 清除下载中标记
        clearDownloadingMarker()

        // 获取下载的文件路径
        val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val apkFile = File(downloadDir, apkFileName)

        if (apkFile.exists()) {
            Log.d(TAG, "APK文件已下载: ${apkFile.absolutePath}")
            if (isSignedLikeThisApp(apkFile)) {
                installApk(apkFile)
            } else {
                Log.e(TAG, "APK包名或签名与当前应用不一致，已取消安装")
                apkFile.delete()
            }
        } else {
            Log.e(TAG, "APK文件不存在")
        }

        // stopSelf() runs on every path, including a missing or rejected file, and it triggers
        // onDestroy() with its cleanup.
        stopSelf()
    }

    /**
     * 校验下载的 APK 与当前应用的包名和签名证书一致
     */
    @Suppress("DEPRECATION")
    private fun isSignedLikeThisApp(apkFile: File): Boolean {
        return try {
            val pm = packageManager
            // From API 28, every signer in the archive must be a certificate of the installed
            // package; earlier versions compare the two signature sets for equality. A null
            // archive, a different package name, no signatures or any exception gives false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val archive = pm.getPackageArchiveInfo(apkFile.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)
                    ?: return false
                if (archive.packageName != packageName) return false
                val signers = archive.signingInfo?.apkContentsSigners
                if (signers.isNullOrEmpty()) return false
                signers.all { pm.hasSigningCertificate(packageName, it.toByteArray(), PackageManager.CERT_INPUT_RAW_X509) }
            } else {
                val archive = pm.getPackageArchiveInfo(apkFile.absolutePath, PackageManager.GET_SIGNATURES)
                    ?: return false
                if (archive.packageName != packageName) return false
                val archiveSigs = archive.signatures
                val installedSigs = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
                if (archiveSigs.isNullOrEmpty() || installedSigs.isNullOrEmpty()) return false
                archiveSigs.toSet() == installedSigs.toSet()
            }
        } catch (e: Exception) {
            Log.e(TAG, "APK签名校验失败: ${e.message}")
            false
        }
    }

    private fun installApk(apkFile: File) {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

            // The authority string must match a FileProvider declared for this app, and the file's
            // directory must be one that the provider exposes. The read grant flag lets the
            // installer open the content URI.
            val apkUri = FileProvider.getUriForFile(
                this@AppUpdateService,
                "$packageName.fileprovider",
                apkFile
            )
            setDataAndType(apkUri, "application/vnd.android.package-archive")
        }

        try {
            startActivity(intent)
            Log.d(TAG, "启动安装界面")
        } catch (e: Exception) {
            Log.e(TAG, "启动安装失败: ${e.message}")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The flag is cleared even when the download did not finish, so a later companion
        // startDownload() can start a new download.
        clearDownloadingMarker()
        downloadReceiver?.let {
            try { unregisterReceiver(it) } catch (_: Exception) {}
        }
        Log.d(TAG, "更新服务已销毁")
    }
}
