/*
 * Sends document requests to the server: it generates Word and Excel files from a topic, modifies
 * a Word or Excel file the user picked, and downloads a finished file. The generate and modify
 * methods share one flow. Each reads the auth token, builds a request, calls DocumentApi, and
 * turns the HTTP status and the JSON success envelope into a DocumentGenerationResult, so
 * exceptions become error messages. The modify path runs getFileSize against the size limit first,
 * then createTempFileFromUri copies the content into a per-call cache directory, and the copy is
 * deleted after the request. resolveInsideDir keeps every written path inside its target
 * directory, and downloadDocument writes into filesDir/documents and throws on failure instead of
 * returning a result.
 */
package com.galderen.ai.data.repository

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.galderen.ai.data.local.datastore.UserPreferences
import com.galderen.ai.data.remote.api.DocumentApi
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Hilt shares one instance. The injected Context is the application context, used for the content
 * resolver and for the cache and files directories.
 */
@Singleton
class DocumentRepository @Inject constructor(
    private val documentApi: DocumentApi,
    private val userPreferences: UserPreferences,
    @ApplicationContext private val context: Context
) {
    
    /**
     * 根据主题生成Word文档
     */
    suspend fun generateWord(topic: String, context: String = ""): DocumentGenerationResult = 
        withContext(Dispatchers.IO) {
            try {
                // A null or blank token ends the call before any request is built, with the same
                // message a 401 response would produce.
                val authToken = userPreferences.getAuthToken()
                if (authToken.isNullOrBlank()) {
                    return@withContext DocumentGenerationResult(
                        success = false,
                        errorMessage = "用户认证失败，请重新登录"
                    )
                }
                
                // 创建请求体 - 将token包含在JSON中
                val requestBody = JSONObject().apply {
                    put("topic", topic)
                    put("context", context)
                    // The token travels inside the JSON body together with topic and context. The
                    // context field is always sent, even when the caller passes nothing.
                    put("token", authToken)
                }
                
                val requestBodyJson = requestBody.toString()
                val mediaType = "application/json".toMediaTypeOrNull()
                // The JSON text is sent as a single body with media type application/json, not as
                // separate parts.
                val multipartRequestBody = requestBodyJson.toRequestBody(mediaType)
                
                val response = documentApi.generateWordDocument(multipartRequestBody)
                
                // Failure is checked at two levels: the HTTP status here, then the success flag
                // inside the JSON envelope.
                if (response.isSuccessful) {
                    val responseBody = response.body()?.string()
                    // A body that is not valid JSON makes JSONObject throw, and the outer catch
                    // turns that into a failed result carrying the parser's message.
                    val jsonResponse = responseBody?.let { JSONObject(it) }
                    
                    if (jsonResponse?.optBoolean("success") == true) {
                        val data = jsonResponse.optJSONObject("data")
                        // A missing data object gives null fields. A data object that lacks a key
                        // gives the optString or optLong default instead, such as fileSize 0. The
                        // server's downloadToken is stored in downloadUrl, and downloadDocument
                        // later takes that value as its token.
                        DocumentGenerationResult(
                            success = true,
                            fileName = data?.optString("fileName"),
                            downloadUrl = data?.optString("downloadToken"),
                            fileSize = data?.optLong("fileSize"),
                            mimeType = data?.optString("mimeType")
                        )
                    } else {
                        // optString never returns null, so the fallback text is used only when the
                        // response body itself is absent.
                        val errorMessage = jsonResponse?.optString("message") ?: "生成失败"
                        DocumentGenerationResult(
                            success = false,
                            errorMessage = errorMessage
                        )
                    }
                } else {
                    // Only 401, 403, 404 and 500 get their own texts. Any other non-2xx code, such
                    // as 502, becomes the network message with the code appended.
                    val errorMessage = when (response.code()) {
                        401 -> "用户认证失败，请重新登录"
                        403 -> "权限不足"
                        404 -> "接口不存在"
                        500 -> "服务器错误"
                        else -> "网络错误: ${response.code()}"
                    }
                    DocumentGenerationResult(
                        success = false,
                        errorMessage = errorMessage
                    )
                }
                
            } catch (e: Exception) {
                // Exceptions from the token read, the network call or JSON parsing all become a
                // failed result holding the exception message, or a generic text when the message
                // is null.
                DocumentGenerationResult(
                    success = false,
                    errorMessage = e.message ?: "未知错误"
                )
            }
        }
    
    /**
     * 根据主题生成Excel文档
     */
    suspend fun generateExcel(topic: String, context: String = ""): DocumentGenerationResult = 
        withContext(Dispatchers.IO) {
            // Same sequence as generateWord. Only the endpoint differs, and the envelope parsing
            // and status mapping are identical.
            try {
                val authToken = userPreferences.getAuthToken()
                if (authToken.isNullOrBlank()) {
                    return@withContext DocumentGenerationResult(
                        success = false,
                        errorMessage = "用户认证失败，请重新登录"
                    )
                }
                
                // 创建请求体 - 将token包含在JSON中，使用JSON格式提交
                val requestBody = JSONObject().apply {
                    put("topic", topic)
                    put("context", context)
                    put("token", authToken)
                }
                
                val requestBodyJson = requestBody.toString()
                val mediaType = "application/json".toMediaTypeOrNull()
                val multipartRequestBody = requestBodyJson.toRequestBody(mediaType)
                
                val response = documentApi.generateExcelDocument(multipartRequestBody)
                
                if (response.isSuccessful) {
                    val responseBody = response.body()?.string()
                    val jsonResponse = responseBody?.let { JSONObject(it) }
                    
                    if (jsonResponse?.optBoolean("success") == true) {
                        val data = jsonResponse.optJSONObject("data")
                        DocumentGenerationResult(
                            success = true,
                            fileName = data?.optString("fileName"),
                            downloadUrl = data?.optString("downloadToken"),
                            fileSize = data?.optLong("fileSize"),
                            mimeType = data?.optString("mimeType")
                        )
                    } else {
                        val errorMessage = jsonResponse?.optString("message") ?: "生成失败"
                        DocumentGenerationResult(
                            success = false,
                            errorMessage = errorMessage
                        )
                    }
                } else {
                    val errorMessage = when (response.code()) {
                        401 -> "用户认证失败，请重新登录"
                        403 -> "权限不足"
                        404 -> "接口不存在"
                        500 -> "服务器错误"
                        else -> "网络错误: ${response.code()}"
                    }
                    DocumentGenerationResult(
                        success = false,
                        errorMessage = errorMessage
                    )
                }
                
            } catch (e: Exception) {
                DocumentGenerationResult(
                    success = false,
                    errorMessage = e.message ?: "未知错误"
                )
            }
        }
    
    /**
     * 按要求修改Word文档
     */
    suspend fun modifyWord(
        fileUri: Uri,
        modificationRequest: String
    ): DocumentGenerationResult = withContext(Dispatchers.IO) {
        try {
            val authToken = userPreferences.getAuthToken()
            // Checked before the file is touched, so an unauthenticated call reads nothing from
            // the URI.
            if (authToken.isNullOrBlank()) {
                return@withContext DocumentGenerationResult(
                    success = false,
                    errorMessage = "用户认证失败，请重新登录"
                )
            }
            
            // 检查文件大小
            val fileSize = getFileSize(fileUri)
            // The test is strictly greater than 10,485,760 bytes, so a file of exactly that size
            // passes. A size the provider does not report comes back as 0 and also passes.
            if (fileSize > MAX_FILE_SIZE) {
                return@withContext DocumentGenerationResult(
                    success = false,
                    errorMessage = "文件大小超过10MB限制"
                )
            }
            
            // 创建临时文件
            val tempFile = createTempFileFromUri(fileUri)
            
            // 创建请求体
            val fileRequestBody = tempFile.asRequestBody("application/vnd.openxmlformats-officedocument.wordprocessingml.document".toMediaTypeOrNull())
            // The part is named file and carries the temp file's name, which is the source's
            // display name, so the server receives the user's filename.
            val filePart = MultipartBody.Part.createFormData("file", tempFile.name, fileRequestBody)
            val modificationRequestBody = modificationRequest.toRequestBody("text/plain".toMediaTypeOrNull())
            // The modification text and the token go as separate text/plain parts next to the
            // file.
            val tokenRequestBody = authToken.toRequestBody("text/plain".toMediaTypeOrNull())
            
            // The finally block runs whether the call returns or throws, so the local copy is
            // removed in both cases.
            val response = try {
                documentApi.modifyWordDocument(filePart, modificationRequestBody, tokenRequestBody)
            } finally {
                // 删除临时文件
                tempFile.delete()
                // The random directory is deleted after its file because File.delete removes a
                // directory only when it is empty.
                tempFile.parentFile?.delete()
            }
            
            // Response handling matches the generate methods, except that the fallback text is
            // 修改失败.
            if (response.isSuccessful) {
                val responseBody = response.body()?.string()
                val jsonResponse = responseBody?.let { JSONObject(it) }
                
                if (jsonResponse?.optBoolean("success") == true) {
                    val data = jsonResponse.optJSONObject("data")
                    DocumentGenerationResult(
                        success = true,
                        fileName = data?.optString("fileName"),
                        downloadUrl = data?.optString("downloadToken"),
                        fileSize = data?.optLong("fileSize"),
                        mimeType = data?.optString("mimeType")
                    )
                } else {
                    val errorMessage = jsonResponse?.optString("message") ?: "修改失败"
                    DocumentGenerationResult(
                        success = false,
                        errorMessage = errorMessage
                    )
                }
            } else {
                val errorMessage = when (response.code()) {
                    401 -> "用户认证失败，请重新登录"
                    403 -> "权限不足"
                    404 -> "接口不存在"
                    500 -> "服务器错误"
                    else -> "网络错误: ${response.code()}"
                }
                DocumentGenerationResult(
                    success = false,
                    errorMessage = errorMessage
                )
            }
            
        } catch (e: Exception) {
            // This also covers the IOException from resolveInsideDir when the display name would
            // lead outside the temp directory.
            DocumentGenerationResult(
                success = false,
                errorMessage = e.message ?: "未知错误"
            )
        }
    }
    
    /**
     * 按要求修改Excel文档
     */
    suspend fun modifyExcel(
        fileUri: Uri,
        modificationRequest: String
    ): DocumentGenerationResult = withContext(Dispatchers.IO) {
        // Same sequence as modifyWord, using the spreadsheet MIME type and the Excel endpoint.
        try {
            val authToken = userPreferences.getAuthToken()
            if (authToken.isNullOrBlank()) {
                return@withContext DocumentGenerationResult(
                    success = false,
                    errorMessage = "用户认证失败，请重新登录"
                )
            }
            
            // 检查文件大小
            val fileSize = getFileSize(fileUri)
            if (fileSize > MAX_FILE_SIZE) {
                return@withContext DocumentGenerationResult(
                    success = false,
                    errorMessage = "文件大小超过10MB限制"
                )
            }
            
            // 创建临时文件
            val tempFile = createTempFileFromUri(fileUri)
            
            // 创建请求体
            val fileRequestBody = tempFile.asRequestBody("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".toMediaTypeOrNull())
            val filePart = MultipartBody.Part.createFormData("file", tempFile.name, fileRequestBody)
            val modificationRequestBody = modificationRequest.toRequestBody("text/plain".toMediaTypeOrNull())
            val tokenRequestBody = authToken.toRequestBody("text/plain".toMediaTypeOrNull())
            
            val response = try {
                documentApi.modifyExcelDocument(filePart, modificationRequestBody, tokenRequestBody)
            } finally {
                // 删除临时文件
                tempFile.delete()
                tempFile.parentFile?.delete()
            }
            
            if (response.isSuccessful) {
                val responseBody = response.body()?.string()
                val jsonResponse = responseBody?.let { JSONObject(it) }
                
                if (jsonResponse?.optBoolean("success") == true) {
                    val data = jsonResponse.optJSONObject("data")
                    DocumentGenerationResult(
                        success = true,
                        fileName = data?.optString("fileName"),
                        downloadUrl = data?.optString("downloadToken"),
                        fileSize = data?.optLong("fileSize"),
                        mimeType = data?.optString("mimeType")
                    )
                } else {
                    val errorMessage = jsonResponse?.optString("message") ?: "修改失败"
                    DocumentGenerationResult(
                        success = false,
                        errorMessage = errorMessage
                    )
                }
            } else {
                val errorMessage = when (response.code()) {
                    401 -> "用户认证失败，请重新登录"
                    403 -> "权限不足"
                    404 -> "接口不存在"
                    500 -> "服务器错误"
                    else -> "网络错误: ${response.code()}"
                }
                DocumentGenerationResult(
                    success = false,
                    errorMessage = errorMessage
                )
            }
            
        } catch (e: Exception) {
            DocumentGenerationResult(
                success = false,
                errorMessage = e.message ?: "未知错误"
            )
        }
    }
    
    /**
     * 下载文件
     */
    suspend fun downloadDocument(
        downloadToken: String,
        fileName: String
    ): java.io.File = withContext(Dispatchers.IO) {
        // Unlike the other calls, this one sends no auth token of its own and reports failure by
        // throwing, so callers must catch.
        val response = documentApi.downloadDocument(downloadToken)
        
        if (response.isSuccessful) {
            val responseBody = response.body()
            if (responseBody != null) {
                // A fileName such as ../x resolves outside documents and is rejected with
                // IOException before anything is written.
                val outputFile = resolveInsideDir(File(context.filesDir, "documents"), fileName)
                // The documents directory is created on first use. An existing file with the same
                // name is overwritten because FileOutputStream truncates it.
                outputFile.parentFile?.mkdirs()
                
                // Both streams are closed by use even when the copy throws.
                FileOutputStream(outputFile).use { outputStream ->
                    responseBody.byteStream().use { inputStream ->
                        inputStream.copyTo(outputStream)
                    }
                }
                outputFile
            } else {
                throw Exception("响应体为空")
            }
        } else {
            throw Exception("下载失败: ${response.code()}")
        }
    }
    
    /**
     * 获取文件名从URI
     */
    fun getFileName(uri: Uri): String? {
        // The result is null when the scheme is neither content nor file, when the query gives no
        // cursor or no rows, or when the provider has no DISPLAY_NAME column.
        var fileName: String? = null
        
        when (uri.scheme) {
            "content" -> {
                val cursor = context.contentResolver.query(uri, null, null, null, null)
                cursor?.use {
                    if (it.moveToFirst()) {
                        // getColumnIndex returns -1 for a missing column, hence the check before
                        // reading.
                        val columnIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        if (columnIndex >= 0) {
                            fileName = it.getString(columnIndex)
                        }
                    }
                }
            }
            "file" -> {
                fileName = uri.lastPathSegment
            }
        }
        
        return fileName
    }
    
    /**
     * 获取文件大小
     */
    private fun getFileSize(uri: Uri): Long {
        // Only content URIs are measured. Any other scheme, or a provider without a SIZE column,
        // leaves 0, and 0 passes the size check in the modify methods.
        var fileSize: Long = 0
        
        when (uri.scheme) {
            "content" -> {
                val cursor = context.contentResolver.query(uri, null, null, null, null)
                cursor?.use {
                    if (it.moveToFirst()) {
                        val columnIndex = it.getColumnIndex(OpenableColumns.SIZE)
                        if (columnIndex >= 0) {
                            fileSize = it.getLong(columnIndex)
                        }
                    }
                }
            }
        }
        
        return fileSize
    }
    
    /**
     * 从URI创建临时文件
     */
    @Throws(IOException::class)
    private fun createTempFileFromUri(uri: Uri): File {
        // Falls back to temp_file when no name can be read, so the copy still gets a path.
        val fileName = getFileName(uri) ?: "temp_file"
        // A fresh random directory for each call keeps two uploads with the same display name from
        // overwriting each other.
        val tempDir = File(context.cacheDir, UUID.randomUUID().toString())
        // Resolved before the directory exists, which works because canonicalFile accepts paths
        // not yet on disk. A name that climbs out of tempDir throws here, before any copy.
        val tempFile = resolveInsideDir(tempDir, fileName)
        tempDir.mkdirs()
        
        // When the resolver returns no stream, the copy is skipped and the returned file is never
        // created.
        context.contentResolver.openInputStream(uri)?.use { input ->
            FileOutputStream(tempFile).use { output ->
                input.copyTo(output)
            }
        }
        
        return tempFile
    }
    
    /**
     * 在指定目录内解析文件路径，路径不得超出该目录
     */
    @Throws(IOException::class)
    private fun resolveInsideDir(baseDir: File, name: String): File {
        // Both paths are canonicalised so that .. segments and symbolic links are resolved before
        // the comparison.
        val base = baseDir.canonicalFile
        val target = File(base, name).canonicalFile
        // Adding the separator requires the target to lie strictly below base. documents/a.docx
        // passes. documents itself, from a name of ".", fails. A sibling such as documents2/x also
        // fails, even though its path text starts with documents.
        if (!target.path.startsWith(base.path + File.separator)) {
            throw IOException("无效的文件名: $name")
        }
        return target
    }
    
    /**
     * 验证文件类型
     */
    fun isSupportedDocumentType(fileName: String): Boolean {
        // Takes the text after the last dot and lowercases it, so Report.Final.DOCX gives docx. A
        // name without a dot matches no entry and returns false.
        val extension = fileName.substringAfterLast(".", "").lowercase()
        return listOf("docx", "doc", "xlsx", "xls").contains(extension)
    }
    
    /**
     * 获取MIME类型
     */
    fun getMimeType(fileName: String): String {
        // Uses the same extension rule as isSupportedDocumentType. Unknown extensions, such as
        // notes.txt, map to application/octet-stream.
        val extension = fileName.substringAfterLast(".", "").lowercase()
        return when (extension) {
            "doc" -> "application/msword"
            "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
            "xls" -> "application/vnd.ms-excel"
            "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            else -> "application/octet-stream"
        }
    }
    
    companion object {
        /**
         * 10 × 1024 × 1024 = 10,485,760 bytes. It is compared with the provider-reported size
         * before any copy is made.
         */
        private const val MAX_FILE_SIZE = 10L * 1024 * 1024 // 10MB
    }
}
