/*
 * Maps a file name's extension to a MIME type and hands a local file to another app through a
 * system chooser. The path becomes a content URI from the app's FileProvider, wrapped in an
 * ACTION_VIEW intent with read permission. Any failure is logged and shown as a short toast rather
 * than thrown.
 */
package com.galderen.ai.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File

/**
 * 文档打开工具
 * 通过 FileProvider 把本地文档（filesDir/documents 等）交给系统选择器中的应用打开。
 */
object DocumentOpener {

    private const val TAG = "DocumentOpener"

    /**
     * 根据文件名后缀获取 MIME 类型；未知或没有后缀时为 application/octet-stream
     */
    fun getMimeType(fileName: String): String {
        // Takes the text after the last dot, or an empty string when there is no dot, and
        // lowercases it: "Plan.DOCX" gives "docx", "a.tar.gz" gives "gz", and "README" falls
        // through to octet-stream.
        val extension = fileName.substringAfterLast(".", "").lowercase()
        return when (extension) {
            "doc" -> "application/msword"
            "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
            "xls" -> "application/vnd.ms-excel"
            "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            else -> "application/octet-stream"
        }
    }

    /**
     * 用系统选择器打开文档
     * @param context 任意 Context（选择器以新任务启动，应用 Context 也可以）
     * @param filePath 本地文件的绝对路径
     * @param mimeType 文档的 MIME 类型
     */
    fun openWithChooser(context: Context, filePath: String, mimeType: String) {
        try {
            // The authority must match the provider declared for this package. A path outside its
            // configured roots makes getUriForFile throw, and the generic catch below handles
            // that.
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                File(filePath)
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, mimeType)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            val chooser = Intent.createChooser(intent, "选择打开方式").apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(chooser)
        } catch (e: ActivityNotFoundException) {
            Log.e(TAG, "No app can open $filePath", e)
            Toast.makeText(context, "没有可以打开此文档的应用", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to open $filePath", e)
            Toast.makeText(context, "打开文档失败", Toast.LENGTH_SHORT).show()
        }
    }
}
