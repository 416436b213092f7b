/*
 * Imports VRM model files picked by the user into app-private storage. A picked Uri is named
 * through the content resolver, checked for a .vrm extension and the binary glTF header, and
 * measured by reading it to the end. Saving copies it through a temporary file into the private
 * directory, and the listing scans that directory for .vrm files. The companion's directory
 * helpers create their folders on each call, so callers can rely on them existing; stream and disk
 * work runs on the IO dispatcher, while the name lookup and existence check run on the caller's
 * thread.
 */
package com.galderen.ai.data.repository

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.FileOutputStream
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * VRM 3D模型文件：私有目录保存用户导入的模型，缓存目录供 Unity 加载
 */
@Singleton
class VrmFileRepository @Inject constructor(
    @ApplicationContext private val context: Context
) {
    companion object {
        private const val TAG = "VrmFileRepository"

        // VRM 是 glTF 二进制格式（GLB），文件头为 ASCII "glTF"
        private val GLB_MAGIC = byteArrayOf(0x67, 0x6C, 0x54, 0x46)

        /**
         * mkdirs runs on every call and its result is ignored, so a failure to create the folder
         * only shows up later when a file inside it is opened.
         */
        fun getVrmPrivateDir(context: Context): File =
            File(context.filesDir, "vrm_models").apply { mkdirs() }

        fun getVrmCacheDir(context: Context): File =
            File(context.cacheDir, "vrm_cache").apply { mkdirs() }
    }

    /**
     * 读取 Uri 对应的文件名（content:// 取 DISPLAY_NAME，否则取路径最后一段）
     */
    fun getFileName(uri: Uri): String? {
        // Only content Uris are queried; other schemes go straight to the path fallback.
        if (uri.scheme == "content") {
            try {
                context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { cursor ->
                        if (cursor.moveToFirst()) {
                            val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                            if (index >= 0) {
                                // Returns from getFileName straight out of the lambda; a null
                                // display name falls through to the fallback.
                                cursor.getString(index)?.let { return it }
                            }
                        }
                    }
            } catch (e: Exception) {
                Log.w(TAG, "读取文件名失败: ${e.message}")
            }
        }
        // The fallback is null when the Uri has no path, and validateVrmFile treats that as an
        // invalid file.
        return uri.lastPathSegment?.substringAfterLast('/')
    }

    /**
     * 校验所选文件是否为 VRM 模型：扩展名 .vrm、非空、GLB 文件头
     */
    suspend fun validateVrmFile(uri: Uri): VrmValidationResult = withContext(Dispatchers.IO) {
        val fileName = getFileName(uri)
        // The name check runs before any stream is opened, so a wrong extension fails without
        // reading the file.
        if (fileName == null || !fileName.endsWith(".vrm", ignoreCase = true)) {
            return@withContext VrmValidationResult.Error("请选择 .vrm 格式的模型文件")
        }
        try {
            val input = context.contentResolver.openInputStream(uri)
                ?: return@withContext VrmValidationResult.Error("无法读取所选文件")
            input.use { stream ->
                val header = ByteArray(4)
                // Empty files and files shorter than 4 bytes fail here, along with files whose
                // header differs.
                val read = stream.read(header)
                if (read < 4 || !header.contentEquals(GLB_MAGIC)) {
                    return@withContext VrmValidationResult.Error("文件不是有效的 VRM 模型")
                }
                // Counting starts from the 4 header bytes, and the rest is read in 64 KB chunks
                // until end of stream; a 10 MB file takes 160 chunk reads.
                var size = read.toLong()
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val n = stream.read(buffer)
                    if (n < 0) break
                    size += n
                }
                VrmValidationResult.Success(size)
            }
        } catch (e: SecurityException) {
            // Permission errors are caught before the general handler so they get their own
            // message.
            VrmValidationResult.Error("没有读取该文件的权限")
        } catch (e: Exception) {
            Log.e(TAG, "校验VRM文件失败", e)
            VrmValidationResult.Error(e.message ?: "读取文件失败")
        }
    }

    /**
     * 私有目录中是否已有同名模型
     */
    fun vrmFileExists(fileName: String): Boolean =
        File(getVrmPrivateDir(context), fileName).exists()

    /**
     * 把所选模型复制到私有目录
     *
     * @param overwrite 为 false 且已有同名文件时不复制，返回 null
     * @return 保存后的文件信息，失败时为 null
     */
    suspend fun saveVrmFile(uri: Uri, fileName: String, overwrite: Boolean = false): VrmFileInfo? =
        withContext(Dispatchers.IO) {
            val dest = File(getVrmPrivateDir(context), fileName)
            // Without overwrite an existing name is left untouched and null is returned, the same
            // value as a failure, so callers check vrmFileExists first to tell the two apart.
            if (dest.exists() && !overwrite) {
                return@withContext null
            }
            try {
                // 先写临时文件再改名，复制失败时不会损坏已有的同名模型
                val temp = File(dest.parentFile, "$fileName.tmp")
                // A resolver that returns no stream gives null before any temporary file is
                // created.
                val input = context.contentResolver.openInputStream(uri) ?: return@withContext null
                input.use { stream ->
                    FileOutputStream(temp).use { output -> stream.copyTo(output) }
                }
                // The target is replaced only after the copy finished; if the rename fails, the
                // temporary file is removed and null is returned.
                if (dest.exists()) dest.delete()
                if (!temp.renameTo(dest)) {
                    temp.delete()
                    return@withContext null
                }
                Log.d(TAG, "VRM模型已保存: ${dest.absolutePath} (${dest.length()} bytes)")
                // Only saving records sourceUri; the directory listing below has no Uri to fill
                // in.
                VrmFileInfo(
                    fileName = dest.name,
                    filePath = dest.absolutePath,
                    fileSize = dest.length(),
                    uploadTime = dest.lastModified(),
                    sourceUri = uri.toString()
                )
            } catch (e: Exception) {
                Log.e(TAG, "保存VRM模型失败", e)
                null
            }
        }

    /**
     * 私有目录中已导入的全部模型，最近导入的在前
     */
    suspend fun getAllVrmFiles(): List<VrmFileInfo> = withContext(Dispatchers.IO) {
        // listFiles returns null when the directory cannot be read, which becomes an empty list;
        // leftover .tmp files are excluded by the extension filter.
        getVrmPrivateDir(context)
            .listFiles { file -> file.isFile && file.name.endsWith(".vrm", ignoreCase = true) }
            ?.sortedByDescending { it.lastModified() }
            ?.map { file ->
                VrmFileInfo(
                    fileName = file.name,
                    filePath = file.absolutePath,
                    fileSize = file.length(),
                    uploadTime = file.lastModified()
                )
            }
            ?: emptyList()
    }
}
