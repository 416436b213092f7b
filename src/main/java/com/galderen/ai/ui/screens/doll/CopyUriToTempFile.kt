/*
 * Copies the content behind a URI into a new cache file so that code needing a real File can read
 * it. Every failure, including a null stream, an exception or an empty copy, yields null instead
 * of throwing.
 */
package com.galderen.ai.ui.screens.doll

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.File
import java.io.FileOutputStream

/**
 * 把所选文件复制到缓存目录的临时文件（上传接口需要 File）
 *
 * @param ext 临时文件扩展名，决定上传时的音频类型
 * @return 复制失败或内容为空时返回 null
 */
internal fun copyUriToTempFile(context: Context, uri: Uri, ext: String): File? {
    return try {
        // The millisecond timestamp keeps names apart between calls, e.g. upload_<millis>.mp3.
        val tempFile = File(context.cacheDir, "upload_${System.currentTimeMillis()}.$ext")
        // A null stream returns before any output stream is opened, so no file is created.
        val input = context.contentResolver.openInputStream(uri) ?: return null
        input.use { stream ->
            FileOutputStream(tempFile).use { output -> stream.copyTo(output) }
        }
        // An empty copy is deleted rather than returned, so callers never get a zero-byte file.
        if (tempFile.length() > 0L) {
            tempFile
        } else {
            tempFile.delete()
            null
        }
    } catch (e: Exception) {
        Log.e("CopyUriToTempFile", "复制文件失败: ${e.message}", e)
        null
    }
}
