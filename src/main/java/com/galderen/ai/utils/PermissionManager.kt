/*
 * Checks and requests notification, overlay and microphone access, which the dialog texts tie to a
 * floating overlay service and voice input. The check helpers read the current grant state. The
 * dialog helpers call their callback at once when access is already held. Otherwise they show an
 * explanation whose confirm button fires the matching request. Notification and microphone use the
 * runtime permission prompt, while overlay opens a system settings screen. No request waits for
 * the answer, which reaches the calling activity's result callbacks tagged with the request codes
 * below.
 */
package com.galderen.ai.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * 权限管理工具类
 * 负责检查和申请所需的权限（悬浮窗、通知等）
 */
object PermissionManager {

    /**
     * These codes are passed with the requests so the activity's result callbacks can tell the
     * requests apart.
     */
    const val REQUEST_CODE_NOTIFICATION = 1001
    const val REQUEST_CODE_OVERLAY = 1002
    const val REQUEST_CODE_STORAGE = 1003
    const val REQUEST_CODE_MICROPHONE = 1004

    /**
     * 检查是否有通知权限（Android 13+）
     */
    fun hasNotificationPermission(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The check only reads the current grant state and never prompts the user.
            ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            // Android 13 以下不需要此权限
            true
        }
    }

    /**
     * 申请通知权限（Android 13+）
     */
    fun requestNotificationPermission(activity: Activity) {
        // Below API 33 this call does nothing, so no permission result callback arrives either.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),
                REQUEST_CODE_NOTIFICATION
            )
        }
    }

    /**
     * 检查是否有悬浮窗权限
     */
    fun hasOverlayPermission(context: Context): Boolean {
        // Overlay access is a special permission switched in system settings rather than granted
        // through the runtime prompt, so it is checked here and requested via a settings screen.
        return Settings.canDrawOverlays(context)
    }

    /**
     * 请求悬浮窗权限
     */
    fun requestOverlayPermission(activity: Activity) {
        // The package URI opens the overlay page for this app instead of the list of all apps.
        val intent = Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:${activity.packageName}")
        )
        // The returned result does not say whether access was granted, so the caller has to call
        // hasOverlayPermission again when REQUEST_CODE_OVERLAY comes back.
        activity.startActivityForResult(intent, REQUEST_CODE_OVERLAY)
    }

    /**
     * 显示权限说明对话框
     */
    fun showPermissionRationale(
        activity: Activity,
        title: String,
        message: String,
        onPositive: () -> Unit,
        onNegative: (() -> Unit)? = null
    ) {
        // Because the dialog cannot be cancelled, back or an outside tap does nothing and the user
        // must pick a button. Either button dismisses the dialog before its callback runs.
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("去开启") { _, _ ->
                onPositive()
            }
            .setNegativeButton("取消") { _, _ ->
                onNegative?.invoke()
            }
            .setCancelable(false)
            .show()
    }

    /**
     * 显示通知权限请求对话框
     */
    fun showNotificationPermissionDialog(
        activity: Activity,
        onGranted: (() -> Unit)? = null
    ) {
        // onGranted runs only when the permission is already held at call time. After the dialog
        // and the system prompt it is not invoked, so a later grant has to be noticed through the
        // activity's result callback.
        if (hasNotificationPermission(activity)) {
            onGranted?.invoke()
            return
        }

        // Declining only closes the dialog and requests nothing.
        showPermissionRationale(
            activity = activity,
            title = "需要通知权限",
            message = "为了保持悬浮人偶服务在后台运行，需要开启通知权限。请在设置中允许应用发送通知。",
            onPositive = { requestNotificationPermission(activity) },
            onNegative = { }
        )
    }

    /**
     * 显示悬浮窗权限请求对话框
     */
    fun showOverlayPermissionDialog(
        activity: Activity,
        onGranted: (() -> Unit)? = null
    ) {
        if (hasOverlayPermission(activity)) {
            onGranted?.invoke()
            return
        }

        showPermissionRationale(
            activity = activity,
            title = "需要悬浮窗权限",
            message = "为了显示悬浮人偶，需要开启悬浮窗权限。请在设置中允许应用显示在其他应用上层。",
            onPositive = { requestOverlayPermission(activity) },
            onNegative = { }
        )
    }

    /**
     * 检查所有必需的权限
     * @return 权限检查结果
     */
    fun checkAllPermissions(context: Context): PermissionStatus {
        // This is a snapshot taken at call time and does not change when grants change later.
        // Microphone access is not part of it.
        return PermissionStatus(
            notification = hasNotificationPermission(context),
            overlay = hasOverlayPermission(context)
        )
    }

    /**
     * 请求所有必需的权限
     */
    fun requestAllPermissions(activity: Activity, onAllGranted: (() -> Unit)? = null) {
        val status = checkAllPermissions(activity)

        // Notification is tested before overlay, so when both are missing the notification dialog
        // is the one shown. When only one is missing, onAllGranted is handed to that single
        // dialog.
        if (!status.notification && !status.overlay) {
            // 两个权限都没有，先请求通知权限
            showNotificationPermissionDialog(activity) {
                // 通知权限后，请求悬浮窗权限
                showOverlayPermissionDialog(activity, onAllGranted)
            }
        } else if (!status.notification) {
            // 只缺通知权限
            showNotificationPermissionDialog(activity, onAllGranted)
        } else if (!status.overlay) {
            // 只缺悬浮窗权限
            showOverlayPermissionDialog(activity, onAllGranted)
        } else {
            // 所有权限都已获取
            onAllGranted?.invoke()
        }
    }

    /**
     * 权限状态数据类
     */
    data class PermissionStatus(
        val notification: Boolean,
        val overlay: Boolean
    ) {
        fun allGranted(): Boolean = notification && overlay
    }

    /**
     * 检查麦克风权限
     */
    fun hasRecordAudioPermission(context: Context): Boolean {
        // Unlike the notification check, there is no SDK gate here, so the runtime grant is always
        // read.
        return ContextCompat.checkSelfPermission(
            context,
            android.Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * 请求麦克风权限
     */
    fun requestRecordAudioPermission(activity: Activity) {
        // The answer arrives in the activity's permission result callback with
        // REQUEST_CODE_MICROPHONE.
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(android.Manifest.permission.RECORD_AUDIO),
            REQUEST_CODE_MICROPHONE
        )
    }

    /**
     * 显示麦克风权限请求对话框
     */
    fun showRecordAudioPermissionDialog(
        activity: Activity,
        onGranted: (() -> Unit)? = null
    ) {
        // This follows the same pattern as the other dialogs: call back at once if the permission
        // is held, otherwise explain first and request only on confirm.
        if (hasRecordAudioPermission(activity)) {
            onGranted?.invoke()
            return
        }

        showPermissionRationale(
            activity = activity,
            title = "需要麦克风权限",
            message = "为了使用语音输入功能，需要开启麦克风权限。请在设置中允许应用使用麦克风。",
            onPositive = { requestRecordAudioPermission(activity) },
            onNegative = { }
        )
    }
}
