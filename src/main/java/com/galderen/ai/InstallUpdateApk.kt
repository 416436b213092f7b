/*
 * Callback that hides the pending-update dialog, then passes the APK at the stored path to the
 * activity's installApk, or logs an error and shows a short toast if that file does not exist.
 */
package com.galderen.ai

import android.util.Log
import android.widget.Toast

import androidx.compose.runtime.MutableState

import java.io.File

internal class InstallUpdateApk(
    private val apkPath: String,
    private val activity: MainActivity,
    private val showPendingUpdateDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The flag is cleared before the existence check, so the dialog closes whether or not
        // installation can start.
        showPendingUpdateDialog.value = false
        val apkFile = File(apkPath)
        if (apkFile.exists()) {
            activity.installApk(apkFile)
            // 注意：不要立即删除APK文件，系统安装器需要访问它来完成安装
            Log.d("MainActivity", "[UPDATE] 启动安装，APK文件保留供系统安装器使用: ${apkFile.absolutePath}")
        } else {
            Log.e("MainActivity", "[UPDATE] APK文件不存在，无法安装: $apkPath")
            Toast.makeText(
                activity,
                "安装包不存在，请重新下载",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
