/*
 * Stores each signed-in user's dolls in a per-user local database and mirrors changes to a backend
 * through DollApi, using a Bearer token. Every write goes to the local DAO first; the cloud call
 * runs afterwards, and its failures are only logged, so local data stays the source of truth for
 * callers. syncDollsWithCloud runs a two-way incremental sync. It uploads dolls changed since a
 * stored timestamp, then applies the server's updated and deleted dolls. It then restores missing
 * avatar and VRM files through recoverDollFiles and stores the server time as the next baseline.
 * Both the DAO and the sync timestamp are looked up again on each call from the current auth
 * session's user id.
 */
package com.galderen.ai.data.repository

import android.content.Context
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import com.galderen.ai.data.local.database.DollDao
import com.galderen.ai.data.local.database.UserDatabaseManager
import com.galderen.ai.data.local.datastore.UserDataStoreManager
import com.galderen.ai.data.local.datastore.UserPreferences
import com.galderen.ai.data.local.entity.Doll
import com.galderen.ai.data.remote.api.DollApi
import com.galderen.ai.util.FileRecoveryResult
import com.galderen.ai.util.FileRecoveryUtil
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * DollRepository实现类
 * 本地存储人偶数据，并通过后端API（Bearer认证）与云端同步
 */
@Singleton
class DollRepositoryImpl @Inject constructor(
    private val context: Context,
    private val userDatabaseManager: UserDatabaseManager,
    private val userPreferences: UserPreferences,
    private val userDataStoreManager: UserDataStoreManager,
    private val dollApi: DollApi
) : DollRepository {
    
    /**
     * LAST_SYNC_TIME_KEY is kept in the per-user DataStore from getUserDataStore, so each user has
     * their own sync baseline.
     */
    companion object {
        private const val TAG = "DollRepository"
        val LAST_SYNC_TIME_KEY = longPreferencesKey("doll_last_sync_time")
    }
    
    /**
     * Reads the current session's userId on every call, so a change of signed-in user takes effect
     * on the next repository call without rebuilding this singleton.
     */
    private suspend fun getDollDao(): DollDao {
        val userId = userPreferences.authSession.first().userId.toString()
        return userDatabaseManager.getDatabase(userId).dollDao()
    }
    
    private suspend fun getUserDataStore(): DataStore<Preferences> {
        val userId = userPreferences.authSession.first().userId.toString()
        return userDataStoreManager.getUserPreferences(userId)
    }
    
    /**
     * Yields null when no token is stored. Each cloud path checks for null and skips the request
     * instead of sending an unauthenticated one.
     */
    private suspend fun getAuthToken(): String? {
        return userPreferences.getAuthToken()?.let { "Bearer $it" }
    }
    
    override suspend fun getAllDolls(): Flow<List<Doll>> = getDollDao().getAllDolls()
    
    override suspend fun getDollById(id: String): Flow<Doll?> = getDollDao().getDollById(id)
    
    override suspend fun getDollByIdSync(id: String): Doll? = getDollDao().getDollByIdSync(id)
    
    /**
     * The local insert happens before any network work and is never rolled back. A failed or
     * impossible cloud create leaves the doll stored only locally, with the reason logged.
     */
    override suspend fun insertDoll(doll: Doll, syncToCloud: Boolean) {
        Log.d(TAG, "开始插入人偶到本地数据库: id=${doll.id}, name=${doll.name}, syncToCloud=$syncToCloud")
        getDollDao().insertDoll(doll)
        Log.d(TAG, "人偶已插入本地数据库: id=${doll.id}")
        
        if (syncToCloud) {
            Log.d(TAG, "开始同步人偶到云端: id=${doll.id}")
            try {
                val token = getAuthToken()
                if (token != null) {
                    val response = dollApi.createDoll(doll, token)
                    Log.d(TAG, "云端响应: code=${response.code()}, isSuccessful=${response.isSuccessful}")
                    if (response.isSuccessful) {
                        Log.d(TAG, "人偶 ${doll.id} 已同步到云端")
                    } else {
                        Log.w(TAG, "人偶 ${doll.id} 同步到云端失败: ${response.code()}, errorBody=${response.errorBody()?.string()}")
                    }
                } else {
                    Log.w(TAG, "无法同步人偶: 未获取到认证token")
                }
            } catch (e: Exception) {
                Log.e(TAG, "人偶 ${doll.id} 同步到云端异常: ${e.message}", e)
            }
        } else {
            Log.d(TAG, "跳过云端同步: syncToCloud=false")
        }
    }
    
    /**
     * Stamps updatedAt with the current time before saving. The upload filter in
     * syncDollsWithCloud compares that value with the last sync time, so the doll is also picked
     * up by the next sync if this direct cloud call fails.
     */
    override suspend fun updateDoll(doll: Doll, syncToCloud: Boolean) {
        val updatedDoll = doll.copy(updatedAt = System.currentTimeMillis())
        getDollDao().updateDoll(updatedDoll)
        
        if (syncToCloud) {
            try {
                val token = getAuthToken()
                if (token != null) {
                    val response = dollApi.updateDoll(doll.id, updatedDoll, token)
                    if (response.isSuccessful) {
                        Log.d(TAG, "人偶 ${doll.id} 更新已同步到云端")
                    } else {
                        Log.w(TAG, "人偶 ${doll.id} 更新同步到云端失败: ${response.code()}")
                    }
                } else {
                    Log.w(TAG, "无法更新人偶: 未获取到认证token")
                }
            } catch (e: Exception) {
                Log.e(TAG, "人偶 ${doll.id} 更新同步到云端异常", e)
            }
        }
    }
    
    /**
     * The local row is removed first, whatever the cloud result. If the cloud delete fails, the
     * server still has the doll and may send it back during a later sync.
     */
    override suspend fun deleteDoll(doll: Doll, syncToCloud: Boolean) {
        getDollDao().deleteDoll(doll)
        
        if (syncToCloud) {
            try {
                val token = getAuthToken()
                if (token != null) {
                    val response = dollApi.deleteDoll(doll.id, token)
                    if (response.isSuccessful) {
                        Log.d(TAG, "人偶 ${doll.id} 删除已同步到云端")
                    } else {
                        Log.w(TAG, "人偶 ${doll.id} 删除同步到云端失败: ${response.code()}")
                    }
                } else {
                    Log.w(TAG, "无法删除人偶: 未获取到认证token")
                }
            } catch (e: Exception) {
                Log.e(TAG, "人偶 ${doll.id} 删除同步到云端异常", e)
            }
        }
    }
    
    /**
     * Writes the three intimacy fields through the DAO, then reloads the doll and passes it to
     * updateDoll. That second write refreshes updatedAt and pushes the full doll to the cloud,
     * whatever the caller wants.
     */
    override suspend fun updateIntimacy(dollId: String, intimacy: Int, lastUpdateDate: String, todayEarned: Int) {
        getDollDao().updateIntimacy(dollId, intimacy, lastUpdateDate, todayEarned)
        
        // 同步亲密度更新到云端
        try {
            // Reading back after the DAO write gives a doll that already holds the new values; the
            // copy below sets them again explicitly.
            val doll = getDollByIdSync(dollId)
            if (doll != null) {
                val updatedDoll = doll.copy(
                    intimacy = intimacy,
                    intimacyLastUpdateDate = lastUpdateDate,
                    intimacyTodayEarned = todayEarned
                )
                updateDoll(updatedDoll, syncToCloud = true)
            }
        } catch (e: Exception) {
            Log.e(TAG, "亲密度更新同步失败", e)
        }
    }
    
    /**
     * Same pattern as updateIntimacy: a targeted DAO update, then a full updateDoll with cloud
     * sync, which also bumps updatedAt.
     */
    override suspend fun updateEmotion(dollId: String, emotion: String, lastUpdateTime: Long) {
        getDollDao().updateEmotion(dollId, emotion, lastUpdateTime)
        
        // 同步情绪更新到云端
        try {
            val doll = getDollByIdSync(dollId)
            if (doll != null) {
                val updatedDoll = doll.copy(
                    emotion = emotion,
                    emotionLastUpdateTime = lastUpdateTime
                )
                updateDoll(updatedDoll, syncToCloud = true)
            }
        } catch (e: Exception) {
            Log.e(TAG, "情绪更新同步失败", e)
        }
    }
    
    override suspend fun getDollCount(): Flow<Int> = getDollDao().getDollCount()
    
    override suspend fun getDollCountSync(): Int = getDollDao().getDollCountSync()
    
    /**
     * All failures become a SyncResult with success false and zero counts, never an exception. The
     * early returns for a missing token or an empty body exit the whole function with that result.
     */
    override suspend fun syncDollsWithCloud(): SyncResult {
        return try {
            Log.d(TAG, "开始同步人偶数据...")
            
            // 1. 获取认证token
            val token = getAuthToken()
            if (token == null) {
                Log.w(TAG, "无法同步人偶: 未获取到认证token")
                return SyncResult(false, 0, 0, 0, "未获取到认证token")
            }
            
            // 2. 获取上次同步时间
            var lastSyncTime = getLastSyncTime()
            
            // 3. 获取本地所有人偶
            val localDolls = getDollDao().getAllDollsSync()
            
            // 3.1 如果本地没有数据，重置同步时间为0，强制从云端获取所有数据
            if (localDolls.isEmpty()) {
                Log.d(TAG, "本地没有数据，重置同步时间，强制从云端获取所有人偶")
                // With an empty local table, a baseline of 0 asks the server for every doll, even
                // if a baseline from an earlier session is stored.
                lastSyncTime = 0
            }
            
            // 4. 上传本地新增/更新的人偶
            val dollsToUpload = localDolls.filter { it.updatedAt > lastSyncTime }
            var uploadFailed = false
            if (dollsToUpload.isNotEmpty()) {
                Log.d(TAG, "上传 ${dollsToUpload.size} 个人偶到云端")
                val uploadResponse = dollApi.uploadDollsToServer(dollsToUpload, token)
                // A failed upload does not stop the download step that follows, but the sync time
                // is then kept so these dolls are uploaded again on the next run.
                if (!uploadResponse.isSuccessful) {
                    uploadFailed = true
                    Log.w(TAG, "上传人偶到云端失败: ${uploadResponse.code()}")
                }
            }
            
            // 5. 从云端获取增量数据
            val syncResponse = dollApi.syncDollsFromServer(lastSyncTime, token)
            if (syncResponse.isSuccessful) {
                val syncData = syncResponse.body()?.data ?: return SyncResult(false, 0, 0, 0, "同步数据为空")
                
                // 6. 更新本地人偶数据
                var uploadedCount = if (uploadFailed) 0 else dollsToUpload.size
                var downloadedCount = 0
                var deletedCount = 0
                
                // 处理云端更新的人偶
                val dollsToRecover = mutableListOf<Doll>()
                // Compares against the snapshot taken before the download. A cloud doll missing
                // locally is inserted; one with a strictly newer updatedAt replaces the local
                // copy. Otherwise the local copy wins; for example, local 2000 and cloud 1800
                // leaves the local doll unchanged, and equal timestamps also skip the update.
                syncData.updatedDolls.forEach { cloudDoll ->
                    val localDoll = localDolls.find { it.id == cloudDoll.id }
                    if (localDoll == null) {
                        // 本地不存在，插入新人偶
                        getDollDao().insertDoll(cloudDoll)
                        downloadedCount++
                        dollsToRecover.add(cloudDoll)
                        Log.d(TAG, "下载新人偶: ${cloudDoll.id}")
                    } else if (cloudDoll.updatedAt > localDoll.updatedAt) {
                        // 云端更新，更新本地数据
                        getDollDao().updateDoll(cloudDoll)
                        downloadedCount++
                        dollsToRecover.add(cloudDoll)
                        Log.d(TAG, "更新人偶: ${cloudDoll.id}")
                    }
                }
                
                // 7. 尝试恢复人偶文件（头像和VRM文件）
                dollsToRecover.forEach { doll ->
                    Log.d(TAG, "开始恢复下载人偶的文件: ${doll.id}")
                    // Only inserted or replaced dolls are checked. recoverDollFiles may write the
                    // DB and call the API again for each of them; its return value is used here
                    // only to log whether a path changed.
                    val recoveredDoll = recoverDollFiles(doll)
                    if (recoveredDoll.vrmFilePath != doll.vrmFilePath || 
                        recoveredDoll.avatar != doll.avatar) {
                        Log.d(TAG, "人偶文件已恢复并更新: ${doll.id}")
                    }
                }
                
                // 处理云端删除的人偶
                syncData.deletedDolls.forEach { deletedInfo ->
                    val localDoll = localDolls.find { it.id == deletedInfo.id }
                    if (localDoll != null) {
                        getDollDao().deleteDoll(localDoll)
                        deletedCount++
                        Log.d(TAG, "删除人偶: ${deletedInfo.id}")
                    }
                }
                
                // 8. 更新同步时间
                if (!uploadFailed) {
                    // The new baseline is the server's clock, not the device's. If the upload
                    // failed, the old baseline is kept, so the same dolls qualify for upload again
                    // on the next run.
                    setLastSyncTime(syncData.serverTime)
                }
                
                Log.d(TAG, "同步完成: 上传 $uploadedCount, 下载 $downloadedCount, 删除 $deletedCount")
                SyncResult(true, uploadedCount, downloadedCount, deletedCount, "同步成功")
            } else {
                SyncResult(false, 0, 0, 0, "从云端获取数据失败: ${syncResponse.code()}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "同步人偶数据异常", e)
            SyncResult(false, 0, 0, 0, "同步异常: ${e.message}")
        }
    }
    
    /**
     * A missing key or a read error both yield 0. The next sync then treats everything as changed
     * and requests the server's full set.
     */
    override suspend fun getLastSyncTime(): Long {
        return try {
            val prefs = getUserDataStore().data.map { 
                it[LAST_SYNC_TIME_KEY] ?: 0L
            }.first()
            prefs
        } catch (e: Exception) {
            Log.e(TAG, "获取最后同步时间失败", e)
            0L
        }
    }
    
    /**
     * Write errors are logged and swallowed. The caller cannot tell that the baseline did not
     * advance, and the next sync then repeats work from the older baseline.
     */
    override suspend fun setLastSyncTime(time: Long) {
        try {
            getUserDataStore().edit { prefs ->
                prefs[LAST_SYNC_TIME_KEY] = time
            }
        } catch (e: Exception) {
            Log.e(TAG, "设置最后同步时间失败", e)
        }
    }
    
    /**
     * The avatar and the VRM file are checked independently. Each one that FileRecoveryUtil
     * restores replaces its path in the returned copy; a permission denial or an error leaves the
     * old path. A doll needing no recovery comes back unchanged.
     */
    override suspend fun recoverDollFiles(doll: Doll): Doll {
        var updatedDoll = doll
        var avatarRecovered = false
        var vrmRecovered = false
        var avatarPermissionDenied = false
        // The permission-denied flags only feed the warning log at the end. The returned Doll does
        // not carry them, so callers cannot see that the user has to pick the files again.
        var vrmPermissionDenied = false
        
        Log.d(TAG, "开始恢复人偶文件: ${doll.id}")
        
        // 检查并恢复头像文件
        if (FileRecoveryUtil.needsRecovery(doll.avatar)) {
            Log.d(TAG, "头像文件需要恢复: ${doll.avatar}")
            val avatarRecoveryResult = FileRecoveryUtil.recoverAvatarFile(context, doll)
            when (avatarRecoveryResult) {
                is FileRecoveryResult.Success -> {
                    // Building on updatedDoll rather than doll lets a successful avatar result and
                    // a later VRM result both end up in the same copy.
                    updatedDoll = updatedDoll.copy(avatar = avatarRecoveryResult.filePath)
                    avatarRecovered = true
                    Log.d(TAG, "头像恢复成功: ${avatarRecoveryResult.filePath}")
                }
                is FileRecoveryResult.PermissionDenied -> {
                    Log.w(TAG, "头像恢复失败：权限不足，需要用户重新选择")
                    avatarPermissionDenied = true
                    avatarRecoveryResult.sourceUri
                }
                is FileRecoveryResult.Error -> {
                    Log.w(TAG, "头像恢复失败: ${avatarRecoveryResult.message}")
                }
                else -> {}
            }
        }
        
        // 检查并恢复3D模型文件
        if (FileRecoveryUtil.needsRecovery(doll.vrmFilePath)) {
            Log.d(TAG, "VRM文件需要恢复: ${doll.vrmFilePath}")
            val vrmRecoveryResult = FileRecoveryUtil.recoverVrmFile(context, doll)
            when (vrmRecoveryResult) {
                is FileRecoveryResult.Success -> {
                    updatedDoll = updatedDoll.copy(vrmFilePath = vrmRecoveryResult.filePath)
                    vrmRecovered = true
                    Log.d(TAG, "VRM恢复成功: ${vrmRecoveryResult.filePath}")
                }
                is FileRecoveryResult.PermissionDenied -> {
                    Log.w(TAG, "VRM恢复失败：权限不足，需要用户重新选择")
                    vrmPermissionDenied = true
                    vrmRecoveryResult.sourceUri
                }
                is FileRecoveryResult.Error -> {
                    Log.w(TAG, "VRM恢复失败: ${vrmRecoveryResult.message}")
                }
                else -> {}
            }
        }
        
        // 如果文件路径有更新，保存到数据库
        if (avatarRecovered || vrmRecovered) {
            Log.d(TAG, "文件已恢复，更新数据库: avatar=$avatarRecovered, vrm=$vrmRecovered")
            getDollDao().updateDoll(updatedDoll)
            
            // 同步文件路径更新到云端
            try {
                val token = getAuthToken()
                // Unlike the other cloud paths, a missing token here is skipped without any log
                // entry.
                if (token != null) {
                    val response = dollApi.updateDoll(updatedDoll.id, updatedDoll, token)
                    if (response.isSuccessful) {
                        Log.d(TAG, "恢复后的文件路径已同步到云端")
                    } else {
                        Log.w(TAG, "同步恢复后的文件路径失败: ${response.code()}")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "同步恢复后的文件路径异常", e)
            }
        }
        
        // 权限被拒绝时提示需要用户重新选择文件
        if (avatarPermissionDenied || vrmPermissionDenied) {
            Log.w(TAG, "文件恢复权限被拒绝，需要用户重新选择文件")
        }
        
        return updatedDoll
    }
    
    /**
     * A null avatarPath or vrmPath keeps the stored value, so one path can be changed alone.
     * Passing both as null still bumps updatedAt and rewrites the row.
     */
    override suspend fun updateDollFilePaths(
        dollId: String,
        avatarPath: String?,
        vrmPath: String?,
        syncToCloud: Boolean
    ) {
        val doll = getDollByIdSync(dollId)
        // An unknown id only logs a warning and returns. Nothing is written and no cloud call is
        // made.
        if (doll == null) {
            Log.w(TAG, "更新文件路径失败：人偶不存在 $dollId")
            return
        }
        
        val updatedDoll = doll.copy(
            avatar = avatarPath ?: doll.avatar,
            vrmFilePath = vrmPath ?: doll.vrmFilePath,
            updatedAt = System.currentTimeMillis()
        )
        
        getDollDao().updateDoll(updatedDoll)
        Log.d(TAG, "人偶文件路径已更新: $dollId, avatar=$avatarPath, vrm=$vrmPath")
        
        // The cloud step matches updateDoll: the result is logged only, and the fresh updatedAt
        // lets a later sync upload the change if this call fails.
        if (syncToCloud) {
            try {
                val token = getAuthToken()
                if (token != null) {
                    val response = dollApi.updateDoll(dollId, updatedDoll, token)
                    if (response.isSuccessful) {
                        Log.d(TAG, "人偶 $dollId 文件路径更新已同步到云端")
                    } else {
                        Log.w(TAG, "人偶 $dollId 文件路径更新同步到云端失败: ${response.code()}")
                    }
                } else {
                    Log.w(TAG, "无法同步文件路径更新: 未获取到认证token")
                }
            } catch (e: Exception) {
                Log.e(TAG, "人偶 $dollId 文件路径更新同步到云端异常", e)
            }
        }
    }
}
