/*
 * Downloads an update APK in the background over Wi-Fi through DownloadManager, checks that it
 * carries this app's package name and signers, and then posts a notification that opens the system
 * installer. The companion functions run in the caller's process. They gate on Wi-Fi and on the
 * state in silent_update_prefs, cancel an in-flight download of a different version, and then
 * start the service with the URL and version extras. The service enqueues the download, records
 * the in-progress flag, version and id, and registers a receiver for that id. On completion it
 * verifies the file, writes ready markers to silent_update_prefs and app_download_prefs, notifies,
 * and stops itself. Enqueue and completion both locate the file by the same fixed name,
 * app_update.apk, in the same directory.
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
import android.content.pm.Signature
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

/**
 * 静默更新服务
 * 负责在WiFi环境下后台下载更新包，下载完成后显示安装通知
 */
@AndroidEntryPoint(Service::class)
class SilentUpdateService : Hilt_SilentUpdateService() {

    companion object {
        private const val TAG = "SilentUpdateService"
        const val CHANNEL_ID = "update_channel"
        const val NOTIFICATION_ID = 1001
        const val EXTRA_VERSION_NAME = "version_name"
        const val EXTRA_DOWNLOAD_URL = "download_url"
        const val EXTRA_VERSION_CODE = "version_code"

        // SharedPreferences 名称和 Key
        private const val PREFS_NAME = "silent_update_prefs"
        private const val KEY_UPDATE_READY = "update_ready"
        private const val KEY_UPDATE_VERSION = "update_version"
        private const val KEY_UPDATE_APK_PATH = "update_apk_path"
        private const val KEY_DOWNLOAD_VERSION_CODE = "download_version_code"
        private const val KEY_DOWNLOAD_IN_PROGRESS = "download_in_progress"
        private const val KEY_DOWNLOAD_ID = "download_id"

        /**
         * 启动静默下载任务
         */
        fun startSilentDownload(context: Context, downloadUrl: String, versionName: String, versionCode: Int = 0) {
            // 检查是否已经在WiFi环境
            if (!isWifiConnected(context)) {
                Log.d(TAG, "非WiFi环境，跳过静默下载")
                return
            }
            
            // 检查是否已经下载完成（避免重复下载）
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // hasPendingUpdate may wipe the whole preference file if the recorded APK is gone, so
            // the version read afterwards can be "". A repeat call for version 2.1 is skipped only
            // when 2.1 is both marked ready and still on disk.
            if (hasPendingUpdate(context) && prefs.getString(KEY_UPDATE_VERSION, "") == versionName) {
                Log.d(TAG, "版本 $versionName 已经下载完成，跳过重复下载")
                return
            }
            
            // 检查是否正在下载（避免重复启动）
            val isInProgress = prefs.getBoolean(KEY_DOWNLOAD_IN_PROGRESS, false)
            // KEY_UPDATE_VERSION is written when the download is enqueued, not only on completion,
            // so here it names the version currently downloading.
            val savedVersion = prefs.getString(KEY_UPDATE_VERSION, "")
            if (isInProgress && savedVersion == versionName) {
                Log.d(TAG, "版本 $versionName 正在下载中，跳过重复启动")
                return
            }
            // 如果有其他版本正在下载，先取消
            if (isInProgress) {
                // -1 means no id was stored. clearDownloadingMarker removes the key, so the
                // default comes back after a download finishes or the service is destroyed.
                val prevDownloadId = prefs.getLong(KEY_DOWNLOAD_ID, -1L)
                if (prevDownloadId != -1L) {
                    val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    dm.remove(prevDownloadId)
                    Log.d(TAG, "取消之前的下载任务: $prevDownloadId")
                }
            }
            
            // The extras carry the request into onStartCommand, which copies them into instance
            // fields. A second start on a running service overwrites those fields and enqueues a
            // new download.
            val intent = Intent(context, SilentUpdateService::class.java).apply {
                putExtra(EXTRA_DOWNLOAD_URL, downloadUrl)
                putExtra(EXTRA_VERSION_NAME, versionName)
                putExtra(EXTRA_VERSION_CODE, versionCode)
            }
            context.startService(intent)
        }

        /**
         * 检查是否连接到WiFi
         */
        fun isWifiConnected(context: Context): Boolean {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // A missing active network or missing capabilities counts as not Wi-Fi, so the
            // download is skipped instead of failing later.
            val network = cm.activeNetwork ?: return false
            val capabilities = cm.getNetworkCapabilities(network) ?: return false
            return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        }
        
        /**
         * 检查是否有待安装的更新
         */
        fun hasPendingUpdate(context: Context): Boolean {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val isReady = prefs.getBoolean(KEY_UPDATE_READY, false)
            val apkPath = prefs.getString(KEY_UPDATE_APK_PATH, null)

            Log.d(TAG, "[hasPendingUpdate] isReady=$isReady, apkPath=$apkPath, savedVersion=${prefs.getString(KEY_UPDATE_VERSION, "")}")

            // Both the flag and a path are required. A path without the flag, or the flag without
            // a path, reports no pending update and leaves the preferences untouched.
            if (isReady && apkPath != null) {
                val file = File(apkPath)
                val exists = file.exists()
                Log.d(TAG, "[hasPendingUpdate] 文件检查: exists=$exists, length=${if(exists) file.length() else 0}, path=$apkPath")
                if (exists) {
                    return true
                } else {
                    Log.d(TAG, "[hasPendingUpdate] 文件不存在，清除标记")
                    // clear() removes every key in silent_update_prefs, including the in-progress
                    // flag, download id and version code, not only the ready flag.
                    clearUpdateMarker(context)
                }
            } else {
                Log.d(TAG, "[hasPendingUpdate] 基本检查失败: isReady=$isReady, apkPath=$apkPath")
            }
            return false
        }
        
        /**
         * 获取待更新信息
         */
        fun getPendingUpdateInfo(context: Context): Triple<String, String, Int>? {
            // The returned triple is (version name, APK path, version code). The code is 0 when no
            // positive code was ever saved, because saveUpdateReadyMarker skips zero.
            if (!hasPendingUpdate(context)) return null
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return Triple(
                prefs.getString(KEY_UPDATE_VERSION, "") ?: "",
                prefs.getString(KEY_UPDATE_APK_PATH, "") ?: "",
                prefs.getInt(KEY_DOWNLOAD_VERSION_CODE, 0)
            )
        }

        /**
         * 清除更新完成标记
         */
        fun clearUpdateMarker(context: Context) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs.edit().clear().apply()
            Log.d(TAG, "已清除更新标记")
        }
    }

    /**
     * The value is -1 until enqueue returns an id. The receiver compares each broadcast against
     * this field, so it must be assigned before registerDownloadReceiver runs.
     */
    private var downloadId: Long = -1L
    private var downloadVersionCode: Int = 0
    private var versionName: String = ""
    private var downloadReceiver: BroadcastReceiver? = null

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "静默更新服务已创建")
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // With START_STICKY, the system may restart the service with a null intent. The URL is
        // then null, and the service stops itself at the blank check below.
        val downloadUrl = intent?.getStringExtra(EXTRA_DOWNLOAD_URL)
        versionName = intent?.getStringExtra(EXTRA_VERSION_NAME) ?: ""
        downloadVersionCode = intent?.getIntExtra(EXTRA_VERSION_CODE, 0) ?: 0

        if (downloadUrl.isNullOrBlank()) {
            Log.e(TAG, "下载URL为空")
            stopSelf()
            return START_NOT_STICKY
        }

        Log.d(TAG, "开始静默下载更新: $downloadUrl")
        startSilentDownload(downloadUrl)

        // A sticky return keeps the service alive while DownloadManager works, so the in-memory
        // receiver can still see the completion broadcast.
        return START_STICKY
    }

    override fun onBind(intent: Intent): IBinder? = null

    /**
     * 创建通知渠道
     */
    private fun createNotificationChannel() {
        // IMPORTANCE_HIGH lets the install notification pop up. Creating a channel that already
        // exists only updates its name and description and keeps the user's settings, so calling
        // this on every onCreate is fine.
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

    /**
     * 开始静默下载
     */
    private fun startSilentDownload(downloadUrl: String) {
        // This path must match the one computed in handleDownloadComplete, because the completion
        // handler finds the result by this exact file name. It falls back to internal filesDir
        // when external storage is unavailable.
        val downloadDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: filesDir
        val destinationFile = File(downloadDir, "app_update.apk")
        
        // 如果已存在，先删除
        if (destinationFile.exists()) {
            // Deleting an earlier copy means that a file found at completion can only come from
            // this download, not from a previous run.
            destinationFile.delete()
        }

        val downloadRequest = DownloadManager.Request(Uri.parse(downloadUrl)).apply {
            setTitle("正在下载新版本 $versionName")
            setDescription("WiFi环境下自动下载")
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            setDestinationUri(Uri.fromFile(destinationFile))
            // DownloadManager holds the transfer until an unmetered, non-roaming network is
            // available, which keeps the Wi-Fi-only rule in force after the caller's check.
            setAllowedOverMetered(false)
            setAllowedOverRoaming(false)
        }

        val downloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        downloadId = downloadManager.enqueue(downloadRequest)
        
        // 保存下载中标记（用于检测下载是否正在进行）
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().apply {
            putBoolean(KEY_DOWNLOAD_IN_PROGRESS, true)
            putBoolean(KEY_UPDATE_READY, false)
            putString(KEY_UPDATE_VERSION, versionName)
            putLong(KEY_DOWNLOAD_ID, downloadId)
            apply()
        }
        // The second preference file is marked not ready for the duration of the download.
        // saveUpdateReadyMarker sets it back to true with the new file's details.
        getSharedPreferences("app_download_prefs", Context.MODE_PRIVATE).edit().putBoolean("download_ready", false).apply()
        
        // 注册下载完成广播接收器
        registerDownloadReceiver()
        
        Log.d(TAG, "静默下载任务已创建, ID: $downloadId")
    }
    
    /**
     * 清除下载中标记
     */
    private fun clearDownloadingMarker() {
        val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // 只清除下载中标记，保留 update_ready 标记（如果已下载完成）
        prefs.edit().apply {
            putBoolean(KEY_DOWNLOAD_IN_PROGRESS, false)
            remove(KEY_DOWNLOAD_ID)
            apply()
        }
    }

    /**
     * 注册下载完成接收器
     */
    private fun registerDownloadReceiver() {
        downloadReceiver?.let {
            try {
                // Unregistering the old receiver first leaves at most one receiver registered when
                // the service is started again. A receiver that is already unregistered throws,
                // and that is ignored.
                unregisterReceiver(it)
            } catch (e: Exception) {
                // Receiver 可能已经取消注册
            }
        }
        downloadReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                // ACTION_DOWNLOAD_COMPLETE is broadcast for every DownloadManager download, so
                // only the id enqueued by this instance triggers handling. A missing extra yields
                // -1, which never matches an enqueued id.
                if (id == downloadId) {
                    Log.d(TAG, "下载完成, ID: $id")
                    handleDownloadComplete()
                }
            }
        }
        
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // Android 13+ 需要指定是否导出
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33+, dynamically registered receivers must declare an export flag. The
            // completion broadcast is sent by the system download service rather than by this app.
            registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            registerReceiver(downloadReceiver, filter)
        }
    }

    /**
     * 处理下载完成
     */
    private fun handleDownloadComplete() {
        // 先清除下载中标记
        clearDownloadingMarker()
        
        // The existence check below decides success; the broadcast alone is not trusted. A missing
        // file only logs, and the service still stops.
        val downloadDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: filesDir
        val destinationFile = File(downloadDir, "app_update.apk")
        
        // Verification runs before any marker is written. A package or signer mismatch deletes the
        // file, so hasPendingUpdate never sees it and no notification is shown.
        if (destinationFile.exists() && !isSignedLikeInstalledApp(destinationFile)) {
            Log.e(TAG, "APK包名或签名与当前应用不一致，已丢弃: ${destinationFile.absolutePath}")
            destinationFile.delete()
        } else if (destinationFile.exists()) {
            Log.d(TAG, "APK文件已下载: ${destinationFile.absolutePath}")
            
            // 保存更新完成标记
            saveUpdateReadyMarker(versionName, destinationFile.absolutePath, downloadVersionCode)
            
            // 显示安装通知
            showInstallNotification(destinationFile)
        } else {
            Log.e(TAG, "APK文件不存在")
        }
        
        stopSelf()
    }

    /**
     * 校验APK的包名与签名证书是否与当前已安装应用一致
     */
    private fun isSignedLikeInstalledApp(apkFile: File): Boolean {
        return try {
            val pm = packageManager
            val archiveSigners: Array<Signature>?
            val installedSigners: Array<Signature>?
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // A return of false inside the try exits the whole function. An unparseable
                // archive or a different package name is rejected before signers are compared.
                val archive = pm.getPackageArchiveInfo(apkFile.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES) ?: return false
                if (archive.packageName != packageName) return false
                // From API 28, apkContentsSigners gives the signers of the current signing
                // certificate. Older devices use the deprecated signatures array of the same
                // PackageInfo.
                archiveSigners = archive.signingInfo?.apkContentsSigners
                installedSigners = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo?.apkContentsSigners
            } else {
                @Suppress("DEPRECATION")
                val archive = pm.getPackageArchiveInfo(apkFile.absolutePath, PackageManager.GET_SIGNATURES) ?: return false
                if (archive.packageName != packageName) return false
                @Suppress("DEPRECATION")
                archiveSigners = archive.signatures
                @Suppress("DEPRECATION")
                installedSigners = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
            }
            // An empty or null signer list on either side is rejected rather than treated as
            // equal.
            if (archiveSigners.isNullOrEmpty() || installedSigners.isNullOrEmpty()) return false
            // The comparison is by set equality of certificate bytes and ignores order. Signers
            // {A} against installed {A} passes; {A,B} against {A} fails.
            archiveSigners.toSet() == installedSigners.toSet()
        } catch (e: Exception) {
            Log.e(TAG, "APK签名校验失败: ${e.message}")
            false
        }
    }

    /**
     * 保存更新就绪标记
     */
    private fun saveUpdateReadyMarker(version: String, apkPath: String, versionCode: Int = 0) {
        val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().apply {
            putBoolean(KEY_UPDATE_READY, true)
            putString(KEY_UPDATE_VERSION, version)
            putString(KEY_UPDATE_APK_PATH, apkPath)
            // 保存 versionCode
            if (versionCode > 0) {
                putInt(KEY_DOWNLOAD_VERSION_CODE, versionCode)
            }
            apply()
        }
        
        // 同时保存到 app_download_prefs
        val appDownloadPrefs = getSharedPreferences("app_download_prefs", Context.MODE_PRIVATE)
        appDownloadPrefs.edit().apply {
            putBoolean("download_ready", true)
            putString("download_version", version)
            putString("download_apk_path", apkPath)
            // An empty MD5 is stored because this path has no checksum to record.
            putString("download_md5", "")  // 静默下载不提供MD5
            if (versionCode > 0) {
                putInt("download_version_code", versionCode)
            }
            apply()
        }
        
        Log.d(TAG, "已保存更新就绪标记: version=$version, path=$apkPath, versionCode=$versionCode")
    }

    /**
     * 显示安装通知
     */
    private fun showInstallNotification(apkFile: File) {
        val installIntent = createInstallIntent(apkFile)
        // The content tap and the action button share this single PendingIntent. Request code 0
        // with FLAG_UPDATE_CURRENT replaces the data of any earlier install intent, so only the
        // latest APK URI is used.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, installIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_upload)
            .setContentTitle("新版本 $versionName 已准备好")
            .setContentText(getString(R.string.install_update))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .addAction(android.R.drawable.ic_menu_save, "立即安装", pendingIntent)
            .build()

        // A failure to post is only logged. handleDownloadComplete still stops the service, and
        // the ready markers stay saved.
        try {
            NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, notification)
            Log.d(TAG, "安装通知已显示")
        } catch (e: Exception) {
            Log.e(TAG, "显示通知失败: ${e.message}")
        }
    }

    /**
     * 创建安装意图
     */
    private fun createInstallIntent(apkFile: File): Intent {
        return Intent(Intent.ACTION_VIEW).apply {
            // NEW_TASK is required because the activity is started from a notification context,
            // not from an activity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // The read grant lets the installer open the content URI. A raw file URI from app
            // storage cannot be passed to other apps on newer Android versions.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

            // The authority must equal that of the FileProvider declared by the app, or
            // getUriForFile throws. The APK's directory must also be covered by that provider's
            // paths.
            val uri = FileProvider.getUriForFile(
                this@SilentUpdateService,
                "${packageName}.fileprovider",
                apkFile
            )

            setDataAndType(uri, "application/vnd.android.package-archive")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // 清除下载中标记（但保留已下载完成的更新标记）
        clearDownloadingMarker()
        try {
            // Once the receiver is gone, a completion arriving after destruction is not handled,
            // and no ready marker or notification is produced for it.
            downloadReceiver?.let { unregisterReceiver(it) }
        } catch (e: Exception) {
            // Receiver 可能已经取消注册
        }
        Log.d(TAG, "静默更新服务已销毁")
    }
}
