package com.galderen.ai.data.repository

import com.galderen.ai.data.local.entity.Doll
import kotlinx.coroutines.flow.Flow

interface DollRepository {
    /**
     * Suspending even though it returns a Flow, so a caller must already be in a coroutine just to
     * obtain the stream.
     */
    suspend fun getAllDolls(): Flow<List<Doll>>

    suspend fun getDollById(id: String): Flow<Doll?>

    /**
     * One-shot read, unlike the Flow from getDollById; the result is nullable, so callers must
     * handle a missing doll.
     */
    suspend fun getDollByIdSync(id: String): Doll?

    suspend fun insertDoll(doll: Doll, syncToCloud: Boolean = true)

    /**
     * syncToCloud defaults to true here and in insert and delete, so a local-only write must pass
     * false explicitly.
     */
    suspend fun updateDoll(doll: Doll, syncToCloud: Boolean = true)

    suspend fun deleteDoll(doll: Doll, syncToCloud: Boolean = true)

    /**
     * Takes no syncToCloud flag, unlike the other writes, and its date is a String rather than a
     * Long timestamp.
     */
    suspend fun updateIntimacy(
        dollId: String,
        intimacy: Int,
        lastUpdateDate: String,
        todayEarned: Int
    )

    /**
     * 更新老婆的情绪状态
     * @param dollId 老婆 ID
     * @param emotion 情绪名称
     * @param lastUpdateTime 最后更新时间戳
     */
    suspend fun updateEmotion(
        dollId: String,
        emotion: String,
        lastUpdateTime: Long
    )

    /**
     * 更新老婆的头像和模型文件路径
     * @param dollId 老婆 ID
     * @param avatarPath 头像文件本地路径
     * @param vrmPath 模型文件本地路径
     * @param syncToCloud 是否同步到云端
     */
    suspend fun updateDollFilePaths(
        dollId: String,
        avatarPath: String?,
        vrmPath: String?,
        syncToCloud: Boolean = true
    )

    /**
     * 同步本地数据库与云端
     * 比较并同步所有老婆数据
     * @return 同步结果统计
     */
    suspend fun syncDollsWithCloud(): SyncResult

    /**
     * 获取老婆数量
     * @return 老婆数量Flow
     */
    suspend fun getDollCount(): Flow<Int>

    /**
     * 获取老婆数量（同步版本）
     * @return 老婆数量
     */
    suspend fun getDollCountSync(): Int

    /**
     * 恢复老婆的头像和模型到本地
     * @param doll 老婆数据
     * @return 恢复后的老婆数据（包含新的本地路径）
     */
    suspend fun recoverDollFiles(doll: Doll): Doll
    
    /**
     * 获取上次同步时间
     * @return 上次同步时间戳（毫秒），如果从未同步过则返回 0
     */
    suspend fun getLastSyncTime(): Long
    
    /**
     * 设置上次同步时间
     * @param time 同步时间戳（毫秒）
     */
    suspend fun setLastSyncTime(time: Long)
}
