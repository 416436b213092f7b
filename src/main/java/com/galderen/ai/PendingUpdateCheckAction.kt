/*
 * Checks whether a downloaded update APK is waiting and, if so, whether to prompt the user to
 * install it. The invoke body first reads the installed versionCode and clears the download marker
 * when the recorded download matches it. It then looks for a candidate newer than the installed
 * code, trying AppDownloadService, then SilentUpdateService, then a scan of the app's external
 * Downloads folder, and stops at the first one found. A candidate is written into the shared
 * pendingUpdateInfo state and showPendingUpdateDialog is set, subject to UpdateInstallManager's
 * prompt checks. An update found to be already installed only produces a toast.
 */
package com.galderen.ai

import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.galderen.ai.service.AppDownloadService
import com.galderen.ai.service.SilentUpdateService
import com.galderen.ai.util.UpdateInstallManager

/**
 * A plain function object holding the Compose states it fills; nothing here switches threads, so
 * the package lookup, file checks and deletes all run on whatever thread calls invoke.
 */
internal class PendingUpdateCheckAction(
    private val activity: MainActivity,
    private val pendingUpdateInfo: MutableState<AppDownloadService.Companion.Quintuple<String, String, String, String, Int>?>,
    private val showPendingUpdateDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        val activity = this@PendingUpdateCheckAction.activity
        val pendingUpdateInfo = this@PendingUpdateCheckAction.pendingUpdateInfo
        val showPendingUpdateDialog = this@PendingUpdateCheckAction.showPendingUpdateDialog
        kotlin.run {
            Log.d("MainActivity", "[UPDATE] 开始检查待安装更新...")
            
            // The flags and the chosen candidate's details; each later source is only consulted
            // while hasPendingUpdate is still false, so the first source that finds a candidate
            // decides the result.
            var hasPendingUpdate = false
            var hasAppliedUpdate = false
            var pendingVersion = ""
            var pendingApkPath = ""
            var pendingVersionCode = 0
            
            // 1. 获取当前应用版本码
            val currentVersionCode = try {
                // longVersionCode needs API 28 or later; on any exception the code falls back to
                // 0, which makes every positive candidate code compare as newer.
                activity.packageManager.getPackageInfo(activity.packageName, 0).longVersionCode
            } catch (e: Exception) {
                Log.e("MainActivity", "[UPDATE] 获取当前版本号失败: ${e.message}")
                0L
            }
            
            // 2. 检查已下载的更新是否已经安装
            AppDownloadService.getPendingUpdateInfo(activity)?.let { (v, _, _, _, code) ->
                val vCode = if (code > 0) code else v.replace(".", "").toIntOrNull() ?: 0
                // Equality, not greater-or-equal: a stored code of 201 with 201 installed means
                // this download is now installed, so the marker is cleared and the toast at the
                // end is queued; an older stored code is left for the checks below.
                if (vCode > 0 && vCode == currentVersionCode.toInt()) {
                    Log.d("MainActivity", "[UPDATE] 检测到更新已安装: 当前版本 $currentVersionCode 等于下载版本 $vCode")
                    // 清理标记
                    AppDownloadService.clearDownloadMarker(activity)
                    hasAppliedUpdate = true
                }
            }

            
            // 3. 处理可能丢失的已完成下载
            Log.d("MainActivity", "[UPDATE] 检查前先处理可能丢失的已完成下载...")
            // The result is only logged; it does not change which branch runs below.
            val hasHandled = AppDownloadService.handleCompletedDownload(activity)
            Log.d("MainActivity", "[UPDATE] handleCompletedDownload 结果: $hasHandled")
            
            // 4. 检查 AppDownloadService 的待安装更新
            val hasAppDownloadUpdate = AppDownloadService.hasPendingUpdate(activity)
            Log.d("MainActivity", "[UPDATE] AppDownloadService.hasPendingUpdate: $hasAppDownloadUpdate")
            if (hasAppDownloadUpdate) {
                val appDownloadInfo = AppDownloadService.getPendingUpdateInfo(activity)
                Log.d("MainActivity", "[UPDATE] AppDownloadService.getPendingUpdateInfo: $appDownloadInfo")
                appDownloadInfo?.let { (version, apkPath, _, _, versionCode) ->
                    val apkFile = java.io.File(apkPath)
                    Log.d("MainActivity", "[UPDATE] AppDownloadService 文件是否存在: ${apkFile.exists()}, 路径: $apkPath")
                    // 检查文件是否存在且版本号大于当前版本
                    if (apkFile.exists()) {
                        // Same fallback as above: code 0 with version "1.3.0" yields 130, compared
                        // against the long installed code.
                        val pendingVC = if (versionCode > 0) versionCode else version.replace(".", "").toIntOrNull() ?: 0
                        // 只有当待安装版本大于当前版本时才提示
                        if (pendingVC > currentVersionCode) {
                            hasPendingUpdate = true
                            pendingVersion = version
                            pendingApkPath = apkPath
                            pendingVersionCode = pendingVC
                            Log.d("MainActivity", "[UPDATE] 发现 AppDownloadService 待安装更新: $version (版本码: $pendingVC > $currentVersionCode)")
                        } else {
                            // 版本号小于等于当前版本，删除文件
                            Log.w("MainActivity", "[UPDATE] AppDownloadService 版本过时: $version (版本码: $pendingVC <= $currentVersionCode)，删除文件")
                            apkFile.delete()
                            AppDownloadService.clearDownloadMarker(activity)
                        }
                    }
                }
            }
            
            // 5. 检查 SilentUpdateService 的待安装更新
            if (!hasPendingUpdate) {
                // Only consulted when AppDownloadService gave no candidate, so that source wins
                // when both hold a newer APK; the silent info destructures to version, path and
                // code only.
                val hasSilentUpdate = SilentUpdateService.hasPendingUpdate(activity)
                Log.d("MainActivity", "[UPDATE] SilentUpdateService.hasPendingUpdate: $hasSilentUpdate")
                if (hasSilentUpdate) {
                    val silentUpdateInfo = SilentUpdateService.getPendingUpdateInfo(activity)
                    Log.d("MainActivity", "[UPDATE] SilentUpdateService.getPendingUpdateInfo: $silentUpdateInfo")
                    silentUpdateInfo?.let { (version, apkPath, versionCode) ->
                        val apkFile = java.io.File(apkPath)
                        Log.d("MainActivity", "[UPDATE] SilentUpdateService 文件是否存在: ${apkFile.exists()}, 路径: $apkPath")
                        // 检查文件是否存在且版本号大于当前版本
                        if (apkFile.exists()) {
                            val silentVC = if (versionCode > 0) versionCode else version.replace(".", "").toIntOrNull() ?: 0
                            // Same rule as above, but a stale silent APK clears its own marker
                            // through clearUpdateMarker.
                            if (silentVC > currentVersionCode) {
                                hasPendingUpdate = true
                                pendingVersion = version
                                pendingApkPath = apkPath
                                pendingVersionCode = silentVC
                                Log.d("MainActivity", "[UPDATE] 发现 SilentUpdateService 待安装更新: $version (版本码: $silentVC > $currentVersionCode)")
                            } else {
                                Log.w("MainActivity", "[UPDATE] SilentUpdateService 版本过时: $version (版本码: $silentVC <= $currentVersionCode)，删除文件")
                                apkFile.delete()
                                SilentUpdateService.clearUpdateMarker(activity)
                            }
                        }

                    }
                }
            }
            
            // 6. 扫描并清理过时的APK文件
            Log.d("MainActivity", "[UPDATE] 扫描并清理过时APK文件...")
            // Runs after both marker checks and before the directory scan, so the scan sees
            // whatever files are left afterwards; it runs even when a candidate was already found.
            activity.cleanupOldApkFiles()
            
            // 7. 如果没有找到更新标记，直接扫描应用目录查找APK文件
            if (!hasPendingUpdate) {
                Log.d("MainActivity", "[UPDATE] 扫描应用私有目录中的APK文件...")
                // getExternalFilesDir can return null when external storage is unavailable, which
                // the check below handles by logging and skipping the scan.
                val downloadsDir = activity.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS)
                if (downloadsDir != null && downloadsDir.exists()) {
                    Log.d("MainActivity", "[UPDATE] 下载目录: ${downloadsDir.absolutePath}")
                    // Only names shaped like app_update_v<version>.apk match; listFiles returns
                    // null if the directory cannot be read, hence the safe calls after it.
                    val apkFiles = downloadsDir.listFiles { file ->
                        file.name.startsWith("app_update_v") && file.name.endsWith(".apk")
                    }
                    Log.d("MainActivity", "[UPDATE] 找到 ${apkFiles?.size ?: 0} 个APK文件")
                    apkFiles?.forEach { file ->
                        Log.d("MainActivity", "[UPDATE] APK文件: ${file.name}, 大小: ${file.length()} bytes")
                    }
                    // 选择最新的APK文件（使用文件修改时间，而不是文件名中的版本号）
                    val latestApk = apkFiles?.maxByOrNull { it.lastModified() }
                    // The newest file by modification time is chosen and empty files are rejected;
                    // the code returned by getApkVersionCode then decides, so a file whose name
                    // shows a higher version but which has an older timestamp is not picked.
                    if (latestApk != null && latestApk.exists() && latestApk.length() > 0) {
                        // 获取实际的 versionCode
                        val apkVersionCode = activity.getApkVersionCode(latestApk)
                        // 从文件名提取版本号用于显示
                        val versionFromName = Regex("app_update_v(.+)\\.apk").find(latestApk.name)?.groupValues?.get(1) ?: "未知版本"
                        // The displayed version comes from the name: app_update_v1.4.0.apk gives
                        // 1.4.0, and a name the regex cannot match gets the unknown-version label.
                        Log.d("MainActivity", "[UPDATE] 当前应用版本: $currentVersionCode, APK版本: $apkVersionCode")
                        // 使用实际的 versionCode 进行比较
                        if (apkVersionCode > currentVersionCode) {
                            hasPendingUpdate = true
                            pendingVersion = versionFromName
                            pendingApkPath = latestApk.absolutePath
                            pendingVersionCode = apkVersionCode.toInt()
                            Log.d("MainActivity", "[UPDATE] 发现应用私有目录中的APK文件: $pendingVersion (versionCode: $apkVersionCode), 路径: ${latestApk.absolutePath}")
                            
                            // 更新 AppDownloadService 的 SharedPreferences
                            val sp = activity.getSharedPreferences("app_download_prefs", android.content.Context.MODE_PRIVATE)
                            // Records the scanned file in app_download_prefs as a ready download
                            // with its version, path and code; apply writes asynchronously, so the
                            // data may not be on disk yet when invoke returns.
                            sp.edit().apply {
                                putBoolean("download_ready", true)
                                putString("download_version", pendingVersion)
                                putString("download_apk_path", latestApk.absolutePath)
                                putInt("download_version_code", pendingVersionCode)
                                apply()
                            }
                            Log.d("MainActivity", "[UPDATE] 已更新 SharedPreferences: version=$pendingVersion, versionCode=$apkVersionCode, path=${latestApk.absolutePath}")
                        }

                    }
                } else {
                    Log.d("MainActivity", "[UPDATE] 下载目录不存在: $downloadsDir")
                }
            }
            
            if (hasPendingUpdate) {
                Log.d("MainActivity", "[UPDATE] 找到待安装更新，检查是否应该显示提示...")
                // 检查是否应该显示安装提示
                if (UpdateInstallManager.shouldShowInstallPrompt(activity)) {
                    Log.d("MainActivity", "[UPDATE] 显示安装对话框")
                    // The dialog data uses the chosen candidate's version, path and code, an empty
                    // third field, and the fourth field of whatever AppDownloadService currently
                    // records, even when the candidate came from SilentUpdateService or the scan;
                    // with no record that field is empty.
                    val appDownloadInfo = AppDownloadService.getPendingUpdateInfo(activity)
                    pendingUpdateInfo.value = AppDownloadService.Companion.Quintuple(
                        pendingVersion, pendingApkPath, "", appDownloadInfo?.component4() ?: "", pendingVersionCode
                    )
                    // Set after pendingUpdateInfo is filled, so the flag never turns on while the
                    // dialog data is still unset.
                    showPendingUpdateDialog.value = true
                    // 记录已显示提示
                    UpdateInstallManager.recordInstallPromptShown(activity)
                } else {
                    Log.d("MainActivity", "[UPDATE] 今天已选择不再提醒或已达到提醒次数上限")
                }
            } else {
                Log.d("MainActivity", "[UPDATE] 没有找到待安装更新")
            }
            
            // Independent of the prompt: an install detected in the first check shows a long toast
            // even if a newer APK was also offered.
            if (hasAppliedUpdate) {
                Log.d("MainActivity", "[UPDATE] 显示更新已安装提示")
                Toast.makeText(activity, "应用已更新到最新版本", Toast.LENGTH_LONG).show()
            }
        }
    }
}
