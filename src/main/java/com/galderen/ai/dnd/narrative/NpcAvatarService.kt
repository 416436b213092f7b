/*
 * Assigns portrait URIs to NPCs by asking a backend endpoint for an avatar URL and a storage key.
 * The key is then turned into a bundled asset path, a file in the app's avatar_cache directory, or
 * the remote URL itself. getOrAssignAvatar is the entry point: it checks the in-memory map, calls
 * fetchFromServer, then resolveLocalPath, which may call downloadToFile. Only non-empty results
 * are stored in the map, and failures come back as an empty string instead of an exception.
 */
package com.galderen.ai.dnd.narrative

import android.content.Context
import android.util.Log
import com.galderen.ai.dnd.AvatarPresets
import com.galderen.ai.util.Constants
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

@Singleton
class NpcAvatarService @Inject constructor(
    private val client: OkHttpClient,
    @ApplicationContext private val context: Context
) {
    companion object {
        private const val TAG = "NpcAvatarService"
    }

    /** NPC 名称 -> 头像 URI（内存缓存） */
    private val avatarCache = ConcurrentHashMap<String, String>()

    /** 头像本地磁盘缓存目录 */
    private val cacheDir: File by lazy {
        // The directory is created on first access through lazy, so downloads never target a
        // missing folder.
        File(context.filesDir, "avatar_cache").apply { if (!exists()) mkdirs() }
    }

    /**
     * 分配头像 URI。
     * 流程：内存缓存 → 服务端分配 → 预设 assets → 本地缓存 → 网络下载到缓存 → 远程 URL 兜底。
     */
    suspend fun getOrAssignAvatar(
        npcName: String,
        npcDescription: String,
        raceCategory: String
    ): String {
        // A hit returns without any network call, and the cache is keyed by name alone, so later
        // description or race values are ignored.
        avatarCache[npcName]?.let { return it }

        return try {
            val (avatarUrl, ossKey) = fetchFromServer(npcName, npcDescription, raceCategory)
            // An empty URL, from an HTTP error or a missing field, returns "" without caching, so
            // the next call asks the server again.
            if (avatarUrl.isEmpty()) return ""

            // 确定最终使用的头像 URI：本地优先 → 网络下载 → 远程兜底
            val localUri = resolveLocalPath(ossKey, avatarUrl)
            // Stores whatever resolveLocalPath returned, including the remote URL when the
            // download did not produce a file.
            avatarCache[npcName] = localUri
            localUri
        } catch (e: Exception) {
            // Any exception, such as a network failure inside execute, yields "" and leaves the
            // cache untouched.
            Log.w(TAG, "获取NPC头像失败: $npcName, ${e.message}")
            ""
        }
    }

    /**
     * 按 ossKey 确定本地路径：
     * - ossKey 在预设列表中 → assets 路径
     * - 本地已有缓存 → 直接返回
     * - 否则下载到本地缓存
     */
    private suspend fun resolveLocalPath(ossKey: String, avatarUrl: String): String {
        // 取 ossKey 最后一个 "/" 之后的文件名
        val fileName = ossKey.substringAfterLast("/")
        // Matching uses only the file name, so a key "a/b/x.png" uses preset "x.png" whatever
        // folder it names.
        if (fileName in AvatarPresets.knownFileNames()) {
            return AvatarPresets.localAssetPath(fileName)
        }

        // 检查 app 本地缓存
        val cacheFile = File(cacheDir, "${ossKey.hashCode()}.png")
        // The cached file name is the key's hashCode plus ".png", so the same key reuses the file
        // across app runs.
        if (cacheFile.exists()) {
            return cacheFile.toURI().toString()
        }

        // 下载到本地缓存
        downloadToFile(avatarUrl, cacheFile)
        // A failed HTTP status or a null body creates no file, and exceptions delete it, so in
        // those cases the remote URL is used.
        return if (cacheFile.exists()) cacheFile.toURI().toString() else avatarUrl
    }

    private suspend fun downloadToFile(url: String, targetFile: File) {
        withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder().url(url).build()
                val response = client.newCall(request).execute()
                if (!response.isSuccessful) {
                    response.close()
                    // Log.w returns an Int, so this only exits the block, and no file is written.
                    return@withContext Log.w(TAG, "头像下载失败: HTTP ${response.code}")
                }
                response.body?.byteStream()?.use { input ->
                    FileOutputStream(targetFile).use { output -> input.copyTo(output) }
                }
                Log.d(TAG, "头像缓存到本地: ${targetFile.name}")
            } catch (e: Exception) {
                Log.w(TAG, "头像下载失败: ${e.message}")
                // Removes a partly written file so resolveLocalPath will not later treat it as
                // cached.
                targetFile.delete()
            }
        }
    }

    private suspend fun fetchFromServer(npcName: String, description: String, raceCategory: String): Pair<String, String> {
        return withContext(Dispatchers.IO) {
            val jsonBody = JSONObject().apply {
                put("npcName", npcName)
                put("npcDescription", description)
                put("raceCategory", raceCategory)
            }

            val requestBody = jsonBody.toString()
                .toRequestBody("application/json; charset=utf-8".toMediaType())

            val request = Request.Builder()
                .url("${Constants.AUTH_BASE_URL}backend/api/v1/npc-avatar/assign")
                .post(requestBody)
                .build()

            val response = client.newCall(request).execute()

            if (response.isSuccessful) {
                // An empty body falls back to "{}", which yields an empty URL and key.
                val body = response.body?.string() ?: "{}"
                val json = JSONObject(body)
                // A missing "data" object makes both values empty through the null-safe chain.
                val data = json.optJSONObject("data")
                val avatarUrl = data?.optString("avatarUrl", "") ?: ""
                val ossKey = data?.optString("ossKey", "") ?: ""
                Log.d(TAG, "头像分配: $npcName -> $ossKey")
                Pair(avatarUrl, ossKey)
            } else {
                response.close()
                Log.w(TAG, "服务端返回错误: $npcName, code=${response.code}")
                Pair("", "")
            }
        }
    }

    /**
     * Returns a snapshot copy, so later cache changes do not show up in it.
     */
    fun getAvatarMap(): Map<String, String> = avatarCache.toMap()

    /**
     * Names not yet resolved give "", the same value getOrAssignAvatar returns on failure.
     */
    fun getCachedUrl(npcName: String): String = avatarCache[npcName] ?: ""

    /** 清除缓存 */
    fun clear() { avatarCache.clear() }
}
