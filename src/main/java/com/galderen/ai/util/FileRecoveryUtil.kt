/*
 * Restores a doll's VRM model and avatar image to app storage when their saved local files are
 * gone. Each recover method first returns the stored path if that file still exists. Otherwise it
 * copies the doll's saved source URI through the ContentResolver into a new file and reports
 * Success with the path, Error, or PermissionDenied. Recovery can only work once saveSourcePath
 * has put those source URIs on the Doll. needsRecovery lets callers decide whether to try at all,
 * and both recover methods run on Dispatchers.IO.
 */
package com.galderen.ai.util

import android.content.Context
import android.net.Uri
import android.util.Log
import com.galderen.ai.data.local.entity.Doll
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 文件恢复工具类
 * 处理文件丢失后的恢复操作
 */
object FileRecoveryUtil {

    private const val TAG = "FileRecoveryUtil"

    /**
     * 恢复 VRM 文件
     * 当 VRM 文件丢失时，从 URI 重新复制到本地
     *
     * @param context 应用上下文
     * @param doll 需要恢复的玩偶
     * @return 恢复结果：成功时带文件路径，否则为错误或权限不足
     */
    suspend fun recoverVrmFile(context: Context, doll: Doll): FileRecoveryResult = withContext(Dispatchers.IO) {
        // VRM models live in internal storage; the directory is created on first use so the copy
        // below has a parent folder.
        val vrmDir = File(context.filesDir, "vrm_models")
        if (!vrmDir.exists()) {
            vrmDir.mkdirs()
        }

        // 1. 检查当前文件路径是否存在
        if (!doll.vrmFilePath.isNullOrEmpty()) {
            val file = File(doll.vrmFilePath)
            // A file that is still present short-circuits recovery, so no copy is made and the
            // stored path is returned unchanged.
            if (file.exists()) {
                Log.d(TAG, "VRM文件已存在: ${doll.vrmFilePath}")
                return@withContext FileRecoveryResult.Success(doll.vrmFilePath)
            }
        }

        // 2. 尝试从源 URI 恢复
        val sourceUri = doll.vrmSourcePath
        if (sourceUri.isNullOrEmpty()) {
            Log.w(TAG, "VRM源路径为空，无法恢复")
            return@withContext FileRecoveryResult.Error("源路径为空")
        }

        try {
            val uri = Uri.parse(sourceUri)
            // The doll id plus the current millis gives each recovery its own file, e.g. id 7 at
            // millis 12345 gives 7_12345.vrm, so an earlier copy is never overwritten.
            val fileName = "${doll.id}_${System.currentTimeMillis()}.vrm"
            val destFile = File(vrmDir, fileName)

            // If openInputStream returns null, nothing is written and destFile stays absent, which
            // the existence check below turns into an Error.
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(destFile).use { output ->
                    input.copyTo(output)
                }
            }

            if (destFile.exists()) {
                Log.d(TAG, "VRM文件恢复成功: ${destFile.absolutePath}")
                return@withContext FileRecoveryResult.Success(destFile.absolutePath)
            } else {
                Log.e(TAG, "VRM文件恢复失败：复制后文件不存在")
                return@withContext FileRecoveryResult.Error("复制后文件不存在")
            }
        } catch (e: SecurityException) {
            // SecurityException is caught before the general Exception so that a revoked URI grant
            // becomes PermissionDenied carrying the source URI, which the caller can use to ask
            // for access again.
            Log.e(TAG, "VRM文件恢复失败：权限不足 - ${e.message}")
            return@withContext FileRecoveryResult.PermissionDenied(sourceUri)
        } catch (e: Exception) {
            Log.e(TAG, "VRM文件恢复失败：${e.message}", e)
            return@withContext FileRecoveryResult.Error(e.message ?: "未知错误")
        }
    }

    /**
     * 恢复头像文件
     *
     * @param context 应用上下文
     * @param doll 需要恢复的玩偶
     * @return 恢复结果：成功时带文件路径，否则为错误或权限不足
     */
    suspend fun recoverAvatarFile(context: Context, doll: Doll): FileRecoveryResult = withContext(Dispatchers.IO) {
        // Avatars prefer the app-specific external directory and fall back to internal filesDir
        // when getExternalFilesDir returns null.
        val avatarsDir = File(context.getExternalFilesDir(null) ?: context.filesDir, "avatars")
        if (!avatarsDir.exists()) {
            avatarsDir.mkdirs()
        }

        // 1. 检查当前文件路径是否存在
        if (!doll.avatar.isNullOrEmpty() && !doll.avatar.startsWith("content://")) {
            val file = File(doll.avatar)
            if (file.exists()) {
                Log.d(TAG, "头像文件已存在: ${doll.avatar}")
                return@withContext FileRecoveryResult.Success(doll.avatar)
            }
        }

        // 2. 尝试从源 URI 恢复
        val sourceUri = doll.avatarSourcePath
        if (sourceUri.isNullOrEmpty()) {
            Log.w(TAG, "头像源路径为空，无法恢复")
            return@withContext FileRecoveryResult.Error("源路径为空")
        }

        try {
            val uri = Uri.parse(sourceUri)
            val fileName = "${doll.id}_${System.currentTimeMillis()}.jpg"
            val destFile = File(avatarsDir, fileName)

            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(destFile).use { output ->
                    input.copyTo(output)
                }
            }

            if (destFile.exists()) {
                Log.d(TAG, "头像文件恢复成功: ${destFile.absolutePath}")
                return@withContext FileRecoveryResult.Success(destFile.absolutePath)
            } else {
                Log.e(TAG, "头像文件恢复失败：复制后文件不存在")
                return@withContext FileRecoveryResult.Error("复制后文件不存在")
            }
        } catch (e: SecurityException) {
            Log.e(TAG, "头像文件恢复恢复失败：权限不足 - ${e.message}")
            return@withContext FileRecoveryResult.PermissionDenied(sourceUri)
        } catch (e: Exception) {
            Log.e(TAG, "头像文件恢复失败：${e.message}", e)
            return@withContext FileRecoveryResult.Error(e.message ?: "未知错误")
        }
    }

    /**
     * 检查文件是否需要恢复
     *
     * @param filePath 文件路径
     * @return true 如果需要恢复
     */
    fun needsRecovery(filePath: String?): Boolean {
        // A null or empty path counts as missing, so it always needs recovery.
        if (filePath.isNullOrEmpty()) {
            return true
        }

        // content URI 始终视为需要恢复
        if (filePath.startsWith("content://")) {
            return true
        }

        // A plain path needs recovery only when no file exists there.
        return !File(filePath).exists()
    }

    /**
     * 保存源路径
     * 保存原始 URI，用于后续恢复
     *
     * @param doll 玩偶数据
     * @param avatarSourceUri 头像原始 URI
     * @param vrmSourceUri VRM 原始 URI
     * @return 更新了源路径的玩偶对象
     */
    fun saveSourcePath(
        doll: Doll,
        avatarSourceUri: String? = null,
        vrmSourceUri: String? = null
    ): Doll {
        // A null argument keeps the doll's current source, so one source can be updated without
        // clearing the other; a non-null argument replaces it.
        return doll.copy(
            avatarSourcePath = avatarSourceUri ?: doll.avatarSourcePath,
            vrmSourcePath = vrmSourceUri ?: doll.vrmSourcePath
        )
    }
}
