/*
 * Reacts to two kinds of broadcasts about installing this app's update. A custom action carries a
 * PackageInstaller status code and a package name. handleInstallComplete logs each failure status
 * with a reason, and on success it posts a high-priority notification that relaunches the app and
 * calls the clear-marker helpers of AppDownloadService and SilentUpdateService. The system
 * package-added and package-replaced broadcasts call the same helpers, but only when the affected
 * package is this app. The notification channel is created just before each post, so posting does
 * not depend on an earlier setup call.
 */
package com.galderen.ai.service

import android.app.NotificationManager
import android.app.NotificationChannel
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log
import androidx.core.app.NotificationCompat
import com.galderen.ai.R

/**
 * 安装完成广播接收器
 */
class PackageInstallReceiver : BroadcastReceiver() {
    
    companion object {
        /**
         * onReceive routes on this action and reads the status and package name only under these
         * two extra keys; a sender that uses other keys gets the default values below.
         */
        const val ACTION_INSTALL_COMPLETE = "com.galderen.ai.ACTION_INSTALL_COMPLETE"
        const val EXTRA_INSTALL_STATUS = "install_status"
        const val EXTRA_PACKAGE_NAME = "package_name"
        
        /**
         * The fixed ID means a later success notification replaces the earlier one instead of
         * stacking.
         */
        const val NOTIFICATION_ID = 2001
        const val CHANNEL_ID = "install_complete_channel"
        private const val TAG = "PackageInstallReceiver"
    }
    
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_INSTALL_COMPLETE -> {
                // A missing status defaults to STATUS_FAILURE, which matches none of the named
                // cases, so the else branch logs it as an error code.
                val status = intent.getIntExtra(EXTRA_INSTALL_STATUS, PackageInstaller.STATUS_FAILURE)
                val packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME) ?: ""
                handleInstallComplete(context, status, packageName)
            }
            Intent.ACTION_PACKAGE_ADDED,
            Intent.ACTION_PACKAGE_REPLACED -> {
                // 应用被安装或替换
                val packageName = intent.data?.schemeSpecificPart ?: ""
                // These system broadcasts carry a package: URI whose scheme-specific part is the
                // package name; a missing URI yields an empty string that never equals this app's
                // package.
                if (packageName == context.packageName) {
                    Log.d(TAG, "应用安装/替换完成: $packageName")
                    // 清除下载标记和更新标记
                    AppDownloadService.clearDownloadMarker(context)
                    SilentUpdateService.clearUpdateMarker(context)
                }
            }
        }
    }
    
    private fun handleInstallComplete(context: Context, status: Int, packageName: String) {
        when (status) {
            PackageInstaller.STATUS_SUCCESS -> {
                Log.d(TAG, "安装成功: $packageName")
                // 显示成功通知
                showInstallSuccessNotification(context)
                // 清除下载标记和更新标记
                AppDownloadService.clearDownloadMarker(context)
                SilentUpdateService.clearUpdateMarker(context)
            }
            PackageInstaller.STATUS_FAILURE_BLOCKED -> {
                val message = "安装被阻止"
                Log.e(TAG, "安装失败: $message")
            }
            PackageInstaller.STATUS_FAILURE_ABORTED -> {
                val message = "用户取消安装"
                Log.e(TAG, "安装失败: $message")
            }
            PackageInstaller.STATUS_FAILURE_CONFLICT -> {
                val message = "与现有应用冲突"
                Log.e(TAG, "安装失败: $message")
            }
            PackageInstaller.STATUS_FAILURE_INVALID -> {
                val message = "安装包无效"
                Log.e(TAG, "安装失败: $message")
            }
            PackageInstaller.STATUS_FAILURE_STORAGE -> {
                val message = "存储空间不足"
                Log.e(TAG, "安装失败: $message")
            }
            PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> {
                val message = "应用不兼容"
                Log.e(TAG, "安装失败: $message")
            }
            else -> {
                val message = "安装失败 (错误码: $status)"
                Log.e(TAG, "安装失败: $message")
            }
        }
    }
    
    private fun showInstallSuccessNotification(context: Context) {
        createNotificationChannel(context)
        
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent slot, and
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            context.packageManager.getLaunchIntentForPackage(context.packageName),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_upload)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText("更新安装完成，点击重新启动应用")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(NOTIFICATION_ID, notification)
    }
    
    private fun createNotificationChannel(context: Context) {
        // Creating a channel again with an existing ID does not reset the user's changes to its
        // importance, so calling this before every notification is harmless.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "安装完成通知",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "应用更新安装完成后的通知"
        }
        
        val notificationManager = context.getSystemService(NotificationManager::class.java)
        notificationManager?.createNotificationChannel(channel)
    }
}
